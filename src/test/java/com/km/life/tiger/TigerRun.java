package com.km.life.tiger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: Robolectric hosts it and this class plays the phone (touch screen,
 * accelerometer, microphone, speaker, media player and passing time), then takes the steps named
 * in -Dsteps, e.g. {@code mvn test -Dtest=TigerRun -Dsteps=touch,shake,say=speech.wav,home,back}.
 * The tests reuse its host code.
 */
@RunWith(RobolectricTestRunner.class)
public class TigerRun {

	/** The speaker: what the app writes as shorts goes on to the byte path, taking as long as it sounds. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {

		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(data, offset, size);
			int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
			sleep(size * 1000L / track.getSampleRate());
			return written;
		}
	}

	ActivityController<TalkingTiger> controller;
	TalkingTiger tiger;
	/** Samples the microphone gives before it falls back to quiet room noise. */
	final ArrayDeque<Short> speech = new ArrayDeque<Short>();
	/** What the app played, as 16-bit little-endian samples, and the track's rate. */
	final ByteArrayOutputStream said = new ByteArrayOutputStream();
	int saidRate;
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/** Each picture and sound change seen, in order. */
	final List<String> seen = new ArrayList<String>();
	String shown = "";
	boolean roaring, dancing;

	/** Sets up the phone, then starts the app as Android does and waits until the tiger is loaded. */
	public TalkingTiger start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		for (int clip : new int[] { R.raw.tiger, R.raw.dance }) {
			AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(
					context.getResources().openRawResource(clip)));
			int length = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
			ShadowMediaPlayer.addMediaInfo(clip(clip), new ShadowMediaPlayer.MediaInfo(length, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Random noise = new Random(1);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				boolean giving;
				synchronized (speech) {
					giving = !speech.isEmpty();
					for (int i = 0; i < size; i++) {
						data[offset + i] = speech.isEmpty() ? (short) (noise.nextInt(121) - 60) : speech.poll();
					}
				}
				sleep(giving ? size * 1000L / record.getSampleRate() : 20);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			saidRate = track.getSampleRate();
			said.write(data, 0, data.length);
		});
		controller = Robolectric.buildActivity(TalkingTiger.class).setup();
		tiger = controller.get();
		waitIdle(10000);
		return tiger;
	}

	public static DataSource clip(int id) {
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
	}

	/** Lets time pass: the main looper's clock follows real time, and each change is printed. */
	public void pass(long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Sounds first: a sound the app changed before a picture is printed before it.
			for (MediaPlayer player : players) {
				boolean playing = player.isPlaying();
				boolean roar = shadowOf(player).getDataSource().equals(clip(R.raw.tiger));
				if (playing != (roar ? roaring : dancing)) {
					see((roar ? "roar " : "dance music ") + (playing ? "starts" : "stops"));
					if (roar) roaring = playing; else dancing = playing;
				}
			}
			String now = frame();
			if (!now.equals(shown)) {
				see(now);
				shown = now;
			}
		}
	}

	void see(String change) {
		System.out.println("tiger: " + change);
		seen.add(change);
	}

	/** The name of the picture shown, from the activity's own frame arrays. */
	public String frame() {
		Object shown = tiger.bottomImgView.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) tiger.bottomImgView.getDrawable()).getBitmap() : null;
		if (shown == null) return "nothing";
		if (shown == tiger.normal && !TalkingTiger.talkingActive) return "idle";
		if (shown == tiger.listeningBMP) return "listening";
		String[] names = { "talking", "hurt", "dance" };
		Bitmap[][] frames = { tiger.talkingBMP, tiger.hurtBMP, tiger.danceBMP };
		for (int k = 0; k < frames.length; k++)
			for (int i = 0; frames[k] != null && i < frames[k].length; i++)
				if (shown == frames[k][i]) return names[k] + " " + i;
		return "other";
	}

	/** Whether the tiger is loaded and shows its idle picture with nothing going on. */
	public boolean idle() {
		return !tiger.loading && !tiger.recording && !TalkingTiger.talkingActive && !TalkingTiger.hurtActive
				&& !TalkingTiger.danceActive && !TalkingTiger.danceMusicEnding && "idle".equals(frame());
	}

	/** Waits (bounded) until the tiger has stayed idle for half a second; says whether it did. */
	public boolean waitIdle(long maxMillis) {
		long quietSince = -1;
		for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end;) {
			pass(50);
			if (!idle()) quietSince = -1;
			else if (quietSince < 0) quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince >= 500) return true;
		}
		return false;
	}

	public void touch() {
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 10, 10, 0);
		tiger.bottomImgView.dispatchTouchEvent(down);
	}

	/** An accelerometer reading (x, y, z) as the phone gives it. */
	public void accelerate(float x, float y, float z) {
		SensorManager sensors = (SensorManager) tiger.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	/** A reading at rest, then a jolt well over the threshold more than 100 ms later. */
	public void shake() {
		accelerate(0, 0, 9.8f);
		sleep(150);
		accelerate(30, 30, 9.8f);
	}

	/** The microphone gives these samples (once the room's level is known), then quiet noise again. */
	public void say(short[] samples) {
		for (int i = 0; i < 1000 && tiger.minimumSound == 0; i++) pass(10);
		synchronized (speech) {
			for (short sample : samples) speech.add(sample);
		}
		for (int i = 0; i < 1000 && !speech.isEmpty(); i++) pass(10);
	}

	/** The user leaves the app and comes back (on this level, restart starts the activity too). */
	public void home() {
		controller.pause().stop();
		pass(100);
		controller.restart().resume();
	}

	/** The Back key pressed and released; says whether the screen finished. */
	public boolean back() {
		tiger.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tiger.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pass(50);
		return tiger.isFinishing();
	}

	/** Closes the activity and leaves the app's static flags as a new start finds them. */
	public void close() {
		if (!tiger.isDestroyed()) controller.pause().stop().destroy();
		TalkingTiger.talkingActive = TalkingTiger.talkingDone = TalkingTiger.hurtActive = false;
		TalkingTiger.danceActive = TalkingTiger.boredActive = TalkingTiger.danceMusicEnding = false;
	}

	static short[] readWav(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		byte[] bytes = in.readAllBytes();
		short[] samples = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	static void writeWav(byte[] samples, int rate, File file) throws Exception {
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
				AudioFileFormat.Type.WAVE, file);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void run() throws Exception {
		start();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		View screen = tiger.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/tiger.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try {
			String steps = System.getProperty("steps", "");
			for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
				System.out.println("step: " + step);
				if (step.equals("touch")) touch();
				else if (step.equals("shake")) shake();
				else if (step.startsWith("say=") && new File(step.substring(4)).isFile()) {
					said.reset();
					say(readWav(new File(step.substring(4))));
					waitIdle(60000);
					if (said.size() > 0) writeWav(said.toByteArray(), saidRate, new File("target/tiger-said.wav"));
					System.out.println("played " + said.size() / 2 + " samples at " + saidRate + " Hz to target/tiger-said.wav");
				} else if (step.startsWith("say=")) System.out.println("no such file: " + step.substring(4));
				else if (step.equals("home")) home();
				else if (step.equals("back")) System.out.println("screen finished: " + back());
				else System.out.println("unknown step: " + step);
				System.out.println(waitIdle(30000) ? "tiger idle" : "tiger not idle");
			}
		} finally {
			close();
		}
	}
}
