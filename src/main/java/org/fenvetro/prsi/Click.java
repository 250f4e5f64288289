/*
 * Wires an image view so a tap plays the click sound, tints the image, and after 80 ms runs the
 * action and clears the tint. A static flag accepts only one tap across all views wired this way
 * until resume is called.
 */
package org.fenvetro.prsi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class Click {
	
	static boolean clicked = false;
	public static void click(Context con, final View v, final Runnable r) {
		v.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!clicked) {
					clicked = true;
					MediaCare.playSound(R.raw.click, 0.1f);					
					// The tapped view must be an ImageView, or this cast fails.
					final ImageView im = (ImageView)v;
					im.setColorFilter(0xFF6F6F6F, PorterDuff.Mode.LIGHTEN);
					Runnable cmpltr = new Runnable() {

						@Override
						public void run() {
							
							r.run();
							
							im.setColorFilter(null);
						}
					};
					// onClick runs on the UI thread, so this Handler posts to the main looper.
					new Handler().postDelayed(cmpltr, 80);
				}
		}});
	}

	public static void resume() {
		clicked = false;
	}

}
