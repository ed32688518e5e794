/*
 * Checks how AudioClip drives a single MediaPlayer through play, pause, stop, loop and release,
 * all under Robolectric's media player shadow. Setup registers a 1000 ms tiger clip and captures
 * the player the clip creates, so each test reads that player's shadow state. pass() advances the
 * main looper's clock so completion callbacks fire.
 */
package com.km.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.km.life.tiger.R;
import com.km.life.tiger.TigerRun;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioClipTest {

	MediaPlayer player;
	AudioClip clip;

	@Before
	public void create() {
		// The clip lasts 1000 ms and has no preparation delay, so the player is prepared as soon
		// as it is created.
		ShadowMediaPlayer.addMediaInfo(TigerRun.clip(R.raw.tiger), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The listener must be set before the clip is built, or player stays null and state()
		// fails.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		clip = new AudioClip(RuntimeEnvironment.getApplication(), R.raw.tiger);
	}

	State state() {
		return shadowOf(player).getState();
	}

	void pass(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesStopsAndReleases() {
		clip.play();
		assertTrue(player.isPlaying());
		clip.pause();
		assertEquals(State.PAUSED, state());
		clip.play();
		clip.stop();
		assertFalse(player.isPlaying());
		clip.release();
		assertEquals(State.END, state());
	}

	@Test
	public void loopRestartsOnCompletionUntilStopped() {
		clip.loop();
		// 1500 ms runs past the 1000 ms end, so still playing means completion restarted the clip.
		pass(1500);
		assertTrue(player.isPlaying());
		clip.stop();
		pass(1000);
		// After stop, a further full length passes, yet the player stays PAUSED rather than
		// restarting or completing.
		assertEquals(State.PAUSED, state());
	}

	@Test
	public void pauseAndPlayOnlyActOnTheOtherState() {
		clip.pause();
		// Pausing a player that never started leaves it PREPARED.
		assertEquals(State.PREPARED, state());
		clip.play();
		pass(1500);
		// Without loop, 1500 ms ends the clip in PLAYBACK_COMPLETED.
		assertEquals(State.PLAYBACK_COMPLETED, state());
		clip.pause();
		assertEquals(State.PLAYBACK_COMPLETED, state());
		clip.play();
		assertTrue(player.isPlaying());
	}
}
