/*
 * Drives the TalkingTiger activity through the TigerRun host, which feeds it touches,
 * accelerometer readings and microphone samples and records each picture and sound change in seen.
 * Most tests start the activity, clear seen, act, then wait for a half-second idle spell and
 * compare the frame names seen. The level meter and tracker tests skip the host. After each test,
 * close() destroys the activity and resets the activity's static flags, so one test's dance or
 * talk state cannot leak into the next.
 */
package com.km.life.tiger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkingTigerTest {

	final TigerRun host = new TigerRun();

	@After
	public void close() {
		// host.tiger stays null in tests that never call start, such as the tracker and level
		// meter tests.
		if (host.tiger != null) host.close();
	}

	/** Loud enough to be speech over the host's room noise. */
	static short[] speech(int length) {
		short[] samples = new short[length];
		// An amplitude of 8000 is far above the host's room noise of at most 60 either way, and
		// one sine period is about 50 samples.
		for (int i = 0; i < length; i++) samples[i] = (short) (8000 * Math.sin(i * 0.125));
		return samples;
	}

	String frames() {
		// Drops the roar and music events, leaving only picture names joined by commas.
		return host.seen.stream().filter(s -> !s.endsWith("starts") && !s.endsWith("stops")).collect(Collectors.joining(","));
	}

	@Test
	public void startShowsIdleTigerInstructionsAndScreenView() throws Exception {
		TalkingTiger tiger = host.start();
		// The idle picture must be the exact normal bitmap object, not an equal copy.
		assertSame(tiger.normal, ((BitmapDrawable) ((ImageView) tiger.findViewById(R.id.bottomRightView)).getDrawable()).getBitmap());
		assertEquals("You can start talking or shake phone for Tiger to dance. You can touch Tiger she will get upset.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("screenName=TalkingTiger"));
	}

	@Test
	public void touchRoarsAndShowsHurtFramesThenIdle() throws Exception {
		host.start();
		host.seen.clear();
		host.touch();
		host.pass(1000);
		assertTrue(host.frame().startsWith("hurt"));
		assertTrue(host.waitIdle(5000));
		// The hurt animation shows all six frames once, in order, before returning to idle.
		assertEquals("hurt 0,hurt 1,hurt 2,hurt 3,hurt 4,hurt 5,idle", frames());
		assertTrue(host.seen.contains("roar starts"));
	}

	@Test
	public void shakeDancesToMusicThenIdle() throws Exception {
		host.start();
		host.seen.clear();
		host.shake();
		assertTrue(host.waitIdle(10000));
		// The dance alternates frames 1 and 0 for at least four rounds before idling.
		assertTrue(frames(), frames().startsWith("dance 1,dance 0,dance 1,dance 0,dance 1,dance 0,dance 1,dance 0"));
		assertTrue(frames().endsWith("dance 1,idle"));
		assertEquals("dance music starts", host.seen.get(0));
		assertEquals("dance music stops,idle", String.join(",", host.seen.subList(host.seen.size() - 2, host.seen.size())));
	}

	@Test
	public void talkRepeatsSpeechAtHalfTheRate() throws Exception {
		host.start();
		host.seen.clear();
		// Two buffers of 5512 samples each; a single buffer is dropped (see
		// singleLoudBufferIsDroppedWithoutPlayback).
		short[] said = speech(2 * 5512);
		host.say(said);
		assertTrue(host.waitIdle(20000));
		assertTrue(frames(), frames().matches("listening,talking 1,talking 2,.*,idle"));
		// Playback runs at 5512 Hz.
		assertEquals(5512, host.saidRate);
		short[] played = new short[said.length];
		// Decodes the played bytes as little-endian shorts so they can be compared sample by
		// sample with what was said.
		ByteBuffer.wrap(host.said.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(played);
		assertArrayEquals(said, played);
	}

	@Test
	public void backClosesTheScreen() throws Exception {
		host.start();
		assertTrue(host.back());
	}

	@Test
	public void leavingFreesEverythingAndComingBackLoadsAgain() throws Exception {
		TalkingTiger tiger = host.start();
		SensorManager sensors = (SensorManager) tiger.getSystemService(Context.SENSOR_SERVICE);
		// Leaving the screen must clear running, unregister the accelerometer, hide the picture
		// and null the bitmaps.
		host.controller.pause().stop();
		assertFalse(tiger.running);
		assertFalse(shadowOf(sensors).hasListener(tiger));
		assertEquals(View.GONE, tiger.bottomImgView.getVisibility());
		assertNull(tiger.normal);
		assertNull(tiger.listeningBMP);
		// Coming back must reload the bitmaps and register the sensor listener again.
		host.controller.restart().resume();
		assertTrue(host.waitIdle(10000));
		assertEquals(View.VISIBLE, tiger.bottomImgView.getVisibility());
		assertTrue(shadowOf(sensors).hasListener(tiger));
	}

	@Test
	public void closeDestroysTheScreen() throws Exception {
		TalkingTiger tiger = host.start();
		host.controller.pause().stop().destroy();
		assertTrue(tiger.isDestroyed());
	}

	@Test
	public void applicationSharesOneTracker() {
		ApplicationController app = ApplicationController.getInstance();
		assertSame(RuntimeEnvironment.getApplication(), app);
		assertSame(app.getTracker(), app.getTracker());
	}

	@Test
	public void levelMeterGivesMeanLevelInDecibels() {
		TalkingTiger tiger = Robolectric.buildActivity(TalkingTiger.class).get();
		short[] buffer = new short[100];
		// A silent buffer of length 100 gives Integer.MIN_VALUE, while a length of 0 gives 0.
		assertEquals(Integer.MIN_VALUE, tiger.soundLevel(buffer, 100));
		assertEquals(0, tiger.soundLevel(buffer, 0));
		Arrays.fill(buffer, (short) -327);
		// A constant magnitude of 327 is about 1/100 of full scale, which is -40 dB.
		assertEquals(-40, tiger.soundLevel(buffer, 100));
	}

	@Test
	public void singleLoudBufferIsDroppedWithoutPlayback() throws Exception {
		host.start();
		host.seen.clear();
		// Only 5512 samples, one buffer's worth, must not make the tiger talk or play anything.
		host.say(speech(5512));
		assertTrue(host.waitIdle(5000));
		host.pass(1000);
		assertFalse(frames(), frames().contains("talking"));
		assertEquals(0, host.said.size());
	}

	@Test
	public void shakeNeedsForceOverThresholdAndDanceIgnoresTouch() throws Exception {
		host.start();
		host.accelerate(0, 0, 9.8f);
		// The readings must be more than 100 ms apart to count as a shake.
		TigerRun.sleep(120);
		// A jolt of 10.7 along x stays under the threshold.
		host.accelerate(10.7f, 0, 9.8f);
		assertFalse(TalkingTiger.danceActive);
		TigerRun.sleep(120);
		host.accelerate(30.7f, 0, 9.8f);
		assertTrue(TalkingTiger.danceActive);
		// A touch during the dance must not start the hurt animation.
		host.touch();
		assertFalse(TalkingTiger.hurtActive);
	}

	@Test
	public void tigerTalksAgainAfterDanceMusicEnds() throws Exception {
		host.start();
		// The dance runs to idle first, so the talk below starts after the dance music ends.
		host.shake();
		assertTrue(host.waitIdle(10000));
		host.seen.clear();
		host.say(speech(2 * 5512));
		assertTrue(host.waitIdle(20000));
		assertTrue(frames(), frames().contains("talking"));
	}
}
