/*
 * Prints the launcher activity's visible view tree, then that of a dialog if one is showing. Each
 * view gets one line with its class, id name, text and any app drawable, indented two spaces per
 * level.
 */
package org.fenvetro.prsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on its host, Robolectric, as Android would: resolves the manifest's launcher
 * intent, starts that activity and prints the screen it shows. Not a test; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Gives every MediaPlayer data source media info, a 100 ms length with no prepare delay,
		// because Robolectric's MediaPlayer cannot play a source without it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Runs the tasks posted to the main looper so the printed screen includes them.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + main.getSimpleName());
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	static void print(View v, String indent) {
		// Invisible and gone views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			// Ids that have no resource name, such as those generated at runtime, throw here and
			// are printed without a name.
			try {
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException ignored) {
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			line.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof ImageView)
			line.append(image(v, ((ImageView) v).getDrawable()));
		line.append(image(v, v.getBackground()));
		System.out.println(line);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static String image(View v, Drawable d) {
		int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		// Keeps only the app's own resources, whose top byte is 0x7f; for example, 0x7f020003 >>>
		// 24 is 0x7f, while framework ids start with 0x01 and are left out.
		return res > 0 && (res >>> 24) == 0x7f ? " [" + v.getResources().getResourceEntryName(res) + "]" : "";
	}
}
