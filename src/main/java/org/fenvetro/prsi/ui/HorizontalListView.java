/*
 * Lays out an adapter's views in one horizontal row and shifts the row as a finger drags. Touches
 * go to a GestureDetector: a drag changes scrollX and requests a layout, and a tap finds the child
 * under the finger and reports it through performItemClick. Each layout throws the children away,
 * rebuilds them from the adapter and clamps scrollX so the row stops at its ends. Adapter changes
 * reach the view through the observer, which also only requests a layout.
 */
package org.fenvetro.prsi.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * The player's hand: shows the adapter's views side by side, scrolls sideways when they are wider
 * than the view, and passes a tap on a card to the item click listener with that card's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Pixels the row is shifted left; onLayout keeps it between 0 and the row's width minus the
	 * view's width.
	 */
	private int scrollX = 0;
	private final GestureDetector gestures;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down keeps the detector receiving the rest of the gesture, so
				// the scroll and tap callbacks can fire.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the cards follow the
				// finger. For example, a 50 px drag to the left adds 50 and brings cards further
				// to the right into view.
				scrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// A child's index equals its adapter position, because onLayout adds one child
					// per position in order. Only the horizontal coordinate is tested.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
		// Without a double-tap listener, a second quick tap is reported through onSingleTapUp like
		// the first, instead of being taken as a double tap.
		gestures.setOnDoubleTapListener(null);
		// With long press off, a finger held still for a while still ends in onSingleTapUp;
		// GameTest holds a card for 700 ms and expects it to be played.
		gestures.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer comes off the old adapter so that adapter's changes stop triggering layouts
		// here.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	// Every layout builds the cards anew from the adapter, one child per position.
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The InLayout variants add and remove children without requesting another layout while
		// this one is running.
		removeAllViewsInLayout();
		if (adapter == null)
			return;
		// Height may be at most the view's own height; width is UNSPECIFIED so each card takes its
		// natural width.
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST);
		int width = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
			width += child.getMeasuredWidth();
		}
		// Example: cards 1000 px wide in a 720 px view allow scrollX from 0 to 280, so a drag to
		// 400 becomes 280 and the last card ends at the right edge. When the cards are narrower
		// than the view, the upper bound is negative and max gives 0.
		scrollX = Math.max(0, Math.min(scrollX, width - (right - left)));
		int x = -scrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}
}
