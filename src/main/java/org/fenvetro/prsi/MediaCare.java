/*
 * Static audio helper: init stores the context, playSound runs one short effect at a time, and the
 * background methods keep one looping track.
 */
package org.fenvetro.prsi;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaCare {
    private static Context context;
    private static MediaPlayer mp, bgMp;
    private static boolean isPlaying = false;

	public static void init (Context applicationContext)
	{
		context = applicationContext;
	}

	public static void playSound (int resid, float volume)
	{
		// The completion listener already releases a finished player, so isPlaying guards against
		// releasing it twice; an effect still playing is cut off.
		if (isPlaying)
			if (mp != null)
				mp.release();
		
		if (context != null) {
			mp = MediaPlayer.create(context, resid);
			mp.setVolume(volume, volume);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					isPlaying = false;
				}
			});
			
			isPlaying = true;
			mp.start();
		}
	}
	
	public static void playBackgroundSound (int resid, float volume)
	{
		// Starting a new track releases the old one first, so only one track loops.
		if (bgMp != null)
			bgMp.release();

		bgMp = MediaPlayer.create(context, resid);
		bgMp.setVolume(volume, volume);
		bgMp.setLooping(true);
		bgMp.start();

	}
	
	public static void stopBackgroundSound()
	{
		if (bgMp != null)
			bgMp.release();
	}
}
