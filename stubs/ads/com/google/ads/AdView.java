// Stand-in for the ad library's banner (com.google.ads.AdView): an ad service is not rebuilt
// here. It is a View that shows nothing and takes the calls that ChatActivity makes.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
