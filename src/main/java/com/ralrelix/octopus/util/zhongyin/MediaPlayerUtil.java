/*
 * Keeps one shared MediaPlayer, so each new URL replaces the stream that is playing.
 */
package com.ralrelix.octopus.util.zhongyin;

import android.media.MediaPlayer;

/**
 * Plays one music stream at a time.
 */
public class MediaPlayerUtil {
	private static MediaPlayer player;

	/** Stops and releases the stream playing before, then plays url once prepared. */
	public static void musicPlay(String url) {
		if (player != null) {
			player.release(); // stops it in any state
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(url);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Preparing does not block the caller; playback starts in onPrepared once the stream
			// is ready.
			player.prepareAsync();
		} catch (Exception e) {
			// On failure the new player stays assigned and is released on the next call.
			e.printStackTrace();
		}
	}
}
