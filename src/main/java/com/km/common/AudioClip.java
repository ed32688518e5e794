/*
 * Wraps one MediaPlayer for a single resource, tracking whether it is playing and whether it
 * should loop. The completion listener restarts looping clips and updates the dance timing state
 * in TalkingTiger.
 */
package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.tiger.TalkingTiger;

public class AudioClip{
	private static final String TAG = "KM";
	private boolean		 	 playing = false;
	private boolean			 loop = false;
	private MediaPlayer		 mediaPlayer;

	public AudioClip(Context ctx, int resID) {
		mediaPlayer = MediaPlayer.create(ctx, resID);
		mediaPlayer.setVolume(1000, 1000);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// When a clip finishes while the dance music is ending, the flag is cleared and
				// the finish time is recorded.
				if(TalkingTiger.danceMusicEnding)
				{
					TalkingTiger.danceMusicEnding = false;
					TalkingTiger.lastDancePlay = System.currentTimeMillis();
				}
				// After a non-looping clip finishes, playing becomes false, so a later play() can
				// start it again.
				playing = loop;
				if(loop){
					mp.start();
				}
			}
		});
	}

	public synchronized void play() {
		if (!playing) {
			if(mediaPlayer!=null){
				playing = true;
				mediaPlayer.start();
			}
		}
	}

	public synchronized void pause() {
		if (playing) {
			if(mediaPlayer!=null){
				playing = false;
				mediaPlayer.pause();
			}
		}
	}

	public synchronized void stop() {
		try {
			// Clearing loop first keeps the completion listener from restarting the clip after
			// this stop.
			loop = false;

			if (playing) {
					playing = false;
					mediaPlayer.pause();
			}
		} catch (Exception e) {
			Log.v(TAG, "Audio Stop failed", e);

		}

	}

	public synchronized void loop() {
		loop = true;
		playing = true;
		mediaPlayer.start();
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
