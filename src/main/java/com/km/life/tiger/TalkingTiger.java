/*
 * Runs a talking-tiger screen that shows one tiger frame at a time, records sound from the
 * microphone and plays each take back at half speed, plays an angry animation with a roar on
 * touch, and a dance with looping music on a shake. State is shared through static flags, the
 * frame index currentBottom and the reset flag. Timer tasks and the audio tasks change that state
 * and post empty messages to a UI handler, which picks the bitmap to show. onStart starts the
 * timers and the image loader, which then starts the recorder; onStop stops them all and recycles
 * the bitmaps.
 */
package com.km.life.tiger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.iinmobi.adsdklib.AdSdk;
import com.km.common.AudioClip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TalkingTiger extends Activity implements SensorEventListener {

	private static final String TAG = "KM";

	private SensorManager sensorManager;

	private Sensor sensor;

	/**
	 * Compared against the scaled change in summed acceleration computed in onSensorChanged.
	 */
	private static final int FORCE_THRESHOLD = 900;

	private float last_x, last_y, last_z;

	private float current_x, current_y, current_z, currentForce;

	/**
	 * These flags are read and written by the UI thread, the timer thread and the audio tasks.
	 * Together they choose the frame the handler draws and whether the recorder reads the
	 * microphone.
	 */
	public static boolean talkingActive = false;
	public static boolean talkingDone = false;
	public static boolean hurtActive = false;
	public static boolean danceActive = false;
	public static boolean boredActive = false;
	/**
	 * Together with danceMusicEnding, this keeps the recorder from listening until one second
	 * after the dance music stops.
	 */
	public static long lastDancePlay = System.currentTimeMillis();
	public static boolean danceMusicEnding = false;

	Timer talkingTiming, hurtTiming;

	int boredCurrent = 0;

	ImageView bottomImgView;

	Bitmap[] talkingBMP, hurtBMP, danceBMP;

	/**
	 * Polled by the playback loop, so clearing it in onStop cuts an ongoing playback short.
	 */
	boolean on = true;

	boolean firstTime = false;

	int[] talkingAnimation = { R.drawable.talkingtiger001,
			R.drawable.talkingtiger002, R.drawable.talkingtiger003,
			R.drawable.talkingtiger004, R.drawable.talkingtiger005,

	};

	int[] hurtAnimation = { R.drawable.angrytiger001, R.drawable.angrytiger002,
			R.drawable.angrytiger003, R.drawable.angrytiger004, };

	int[] danceAnimation = { R.drawable.dancingtiger001,
			R.drawable.dancingtiger002,

	};

	/**
	 * Noise floor in the units soundLevel returns. The value 0 means not yet calibrated, so the
	 * recorder calibrates on each pass until a reading between -100 and 0 is stored.
	 */
	int minimumSound = 0;

	boolean loading = true;

	Bitmap normal;

	/**
	 * Frame index into the array of whichever state is active. Timer tasks advance it and the
	 * handler reads it.
	 */
	int currentBottom = 0;

	private long lastActive = System.currentTimeMillis();
	/**
	 * After playback ends, the recorder waits one second past this time before reading again.
	 */
	private long lastSoundPlay = System.currentTimeMillis();

	Handler handler = null;

	AudioClip dance, roar;

	private long lastUpdate = -1;

	private long currentTime = -1;

	private class ImageLoaderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Decoding runs on the task's background thread. loading stays true until the end, so
			// touches and frame drawing wait for it.
			talkingBMP = new Bitmap[talkingAnimation.length];

			for (int i = 0; i < talkingAnimation.length; i++) {
				talkingBMP[i] = BitmapFactory.decodeResource(getResources(),
						talkingAnimation[i]);

			}
			normal = talkingBMP[0];
			// Sent once the talking frames exist, so the handler's firstTime branch can show the
			// normal frame before the other arrays are decoded.
			handler.sendMessage(handler.obtainMessage());
			Log.i(TAG, "Loaded Talking");
			danceBMP = new Bitmap[danceAnimation.length];

			for (int i = 0; i < danceAnimation.length; i++) {

				danceBMP[i] = BitmapFactory.decodeResource(getResources(),
						danceAnimation[i]);

			}
			Log.i(TAG, "Loaded dance");
			// Six hurt frames play the resources in the order 0, 1, 2, 1, 2, 3. Each one is
			// decoded as its own bitmap.
			hurtBMP = new Bitmap[hurtAnimation.length + 2];
			hurtBMP[0] = BitmapFactory.decodeResource(getResources(),
					hurtAnimation[0]);
			hurtBMP[1] = BitmapFactory.decodeResource(getResources(),
					hurtAnimation[1]);
			hurtBMP[2] = BitmapFactory.decodeResource(getResources(),
					hurtAnimation[2]);
			hurtBMP[3] = BitmapFactory.decodeResource(getResources(),
					hurtAnimation[1]);
			hurtBMP[4] = BitmapFactory.decodeResource(getResources(),
					hurtAnimation[2]);
			hurtBMP[5] = BitmapFactory.decodeResource(getResources(),
					hurtAnimation[3]);

			Log.i(TAG, "Loaded Hurt");

			listeningBMP = BitmapFactory.decodeResource(getResources(),
					R.drawable.listeningtiger);

			// running must be true before the recorder starts, or its loop exits at once.
			running = true;
			firstMiss = false;
			firstRecord = false;
			lastActive = System.currentTimeMillis();
			loading = false;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread after every bitmap is decoded. The recorder then holds its
			// AsyncTask executor for as long as running stays true.
			Recorder recordTask = new Recorder();
			recordTask.execute();

		}

	}

	Bitmap loadingImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AdSdk.initSdk(this);
		setContentView(R.layout.player);

		bottomImgView = (ImageView) findViewById(R.id.bottomRightView);

		try {
			// One file in the cache directory is reused for every take. The recorder truncates it
			// when a take starts, and playback reads it back.
			recordingFile = File.createTempFile("recording", ".pcm",
					getCacheDir());
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}

		// Created on the main thread in onCreate, so the empty messages posted from timer and
		// audio threads are handled on the UI thread. Each message carries nothing; the handler
		// reads the shared fields.
		handler = new Handler() {
			public void handleMessage(Message msg) {

				// onStart sets firstTime. The first message after a start makes the view visible
				// again (onStop hides it) and shows the normal frame.
				if (firstTime) {
					if (bottomImgView.getVisibility() != View.VISIBLE) {
						bottomImgView.setVisibility(View.VISIBLE);
					}
					bottomImgView.setImageBitmap(normal);
					bottomImgView.invalidate();
					firstTime = false;
				}

				if (!loading)
				{
					Log.i(TAG,
							"currentBottom ="
									+ currentBottom
									+ ", talkingActive="
									+ TalkingTiger.talkingActive
									+ ", hurtActive="
									+ TalkingTiger.hurtActive
									+ ", danceActive= "
									+ TalkingTiger.danceActive
									+ " ,boredActive="
									+ TalkingTiger.boredActive
									+ " ,recording="
									+ TalkingTiger.this.recording
									+ ", reset=" + TalkingTiger.this.reset);

					try {
						// Order sets priority: talking, listening, hurt, dance, then idle.
						// currentBottom indexes only the array of the active state, and each state
						// resets it when it starts.
						if (TalkingTiger.talkingActive) {
							bottomImgView
									.setImageBitmap(talkingBMP[currentBottom]);
							bottomImgView.invalidate();

						} else if (recording) {
							bottomImgView.setImageBitmap(listeningBMP);
							bottomImgView.invalidate();
						} else if (TalkingTiger.hurtActive) {
							bottomImgView.setImageBitmap(hurtBMP[currentBottom]);
							bottomImgView.invalidate();
						} else if (TalkingTiger.danceActive) {
							bottomImgView.setImageBitmap(danceBMP[currentBottom]);
							bottomImgView.invalidate();

						} else if (reset) {
							bottomImgView.setImageBitmap(normal);
							bottomImgView.invalidate();
							reset = false;
						} 
						
					} catch (Exception e) {
						
						// A null array left by onStop, or an index past an array's end, ends up
						// here, and the frame is not updated.
						e.printStackTrace();
					}
				}

			}
		};

		bottomImgView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// A touch starts the hurt animation only when the tiger is not talking,
					// dancing, listening or loading. The returned true consumes the touch.
					if (!TalkingTiger.talkingActive
							&& !TalkingTiger.danceActive && !recording
							&& !loading) {

						TalkingTiger.boredActive = false;
						TalkingTiger.hurtActive = true;
						// The first timer run moves to frame 0.
						currentBottom = -1;
						Log.i(TAG,
								"Height ="
										+ bottomImgView.getHeight()
										+ " Y="
										+ event.getY());
						hurtTiming = new Timer();
						// The first run happens immediately, then one every 350 ms. Each run
						// advances one hurt frame.
						hurtTiming.schedule(new HurtThread(), new Date(), 350);
						try {
							// roar stays null if creating it failed below, so the call is guarded.
							roar.play();
						} catch (Exception e) {

						}
						return true;
					}

				}
				return false;

			}
		});

		try {
			// A failure here is only logged, and the clip field stays null.
			dance = getAudioClip(R.raw.dance);
		} catch (Throwable e) {
			Log.i(TAG, "Error Creating Sounds", e);

		}

		try {
			roar = getAudioClip(R.raw.tiger);
		} catch (Throwable e) {
			Log.i(TAG, "Error Creating Sounds", e);

		}

		// Get an instance of the SensorManager
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// take the first sensor in the accelerometer family
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, sensor stays null, onStart skips registration, and shaking
		// does nothing.
		if (sensors.size() > 0) {
			sensor = sensors.get(0);
		}
		
		Toast.makeText(this,
				"You can start talking or shake phone for Tiger to dance. You can touch Tiger she will get upset.",
				Toast.LENGTH_LONG).show();
		
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("TalkingTiger");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When an ad is ready, Back shows it and closes the screen. Otherwise the default key
		// handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected AudioClip getAudioClip(int resourceID) {

		return new AudioClip(this, resourceID);
	}

	@Override
	public void onStart() {
		super.onStart();

		// loading blocks touches and frame drawing until ImageLoaderTask finishes decoding.
		firstTime = true;
		loading = true;
		on = true;

		talkingTiming = new Timer();
		// Both tasks run on this one timer thread, each every 250 ms, so cancelling talkingTiming
		// in onStop stops both.
		talkingTiming.schedule(new TalkingThread(), new Date(), 250);
		talkingTiming.schedule(new DanceThread(), new Date(), 250);

		if (sensor != null) {
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}

		currentBottom = 0;

		ImageLoaderTask task = new ImageLoaderTask();

		task.execute();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing on and running ends the playback and recording loops on their own threads.
		on = false;
		running = false;
		try {
			talkingTiming.cancel();
		} catch (Throwable t) {
		}
		try {
			soundPoller.cancel();
		} catch (Throwable t) {
		}
		try {

			sensorManager.unregisterListener(this);
		} catch (Throwable t) {
		}
		// Each release has its own try, so a failure, such as arrays still null when loading never
		// finished, does not skip the later steps.
		try {
			dance.pause();
		} catch (Throwable t) {
		}

		try {
			dance.stop();
		} catch (Throwable t) {
		}

		try {
			bottomImgView.setVisibility(View.GONE);
		} catch (Throwable e) {
		}

		normal = null;
		try {
			for (int i = 0; i < talkingBMP.length; i++) {

				talkingBMP[i].recycle();
				talkingBMP[i] = null;

			}
		} catch (Throwable e) {
		}

		try {

			for (int i = 0; i < 3; i++) {
				hurtBMP[i].recycle();
				hurtBMP[i] = null;

			}

			hurtBMP[hurtBMP.length - 1].recycle();
			hurtBMP[hurtBMP.length - 1] = null;
			hurtBMP = null;
		} catch (Throwable e) {
		}

		try {

			for (int i = 0; i < danceBMP.length; i++) {

				danceBMP[i].recycle();
				danceBMP[i] = null;
			}
		} catch (Throwable e) {
		}

		try {
			listeningBMP.recycle();
			listeningBMP = null;
		} catch (Exception e) {

		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			if (event.values.length < 3) {
				// invalid..
				return;
			}

			// Shakes are ignored while the tiger talks, is hurt, dances or listens.
			if (talkingActive || hurtActive || recording
					|| TalkingTiger.danceActive) {
				return;
			}
			currentTime = System.currentTimeMillis();

			// Readings are taken at most every 100 ms. On the first event lastUpdate is -1, so the
			// check passes, and with last values of 0 the force comes out tiny.
			if ((currentTime - lastUpdate) > 100) {
				long diffTime = (currentTime - lastUpdate);
				lastUpdate = currentTime;

				current_x = event.values[DATA_X];
				current_y = event.values[DATA_Y];
				current_z = event.values[DATA_Z];
			
				// Example: a summed change of 12 over a diffTime of 110 ms gives 12 / 110 * 10000,
				// about 1091, which is above 900, so the dance starts.
				currentForce = Math.abs(current_x + current_y + current_z
						- last_x - last_y - last_z)
						/ diffTime * 10000;

				
				if (currentForce > FORCE_THRESHOLD) {
					TalkingTiger.boredActive = false;
					currentBottom = 0;

					danceActive = true;

					// The music loops until DanceThread pauses and stops it after nine animation
					// cycles.
					dance.loop();

				}

				last_x = current_x;
				last_y = current_y;
				last_z = current_z;

			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// can be safely ignored
	}

	private final int DATA_X = SensorManager.DATA_X;
	private final int DATA_Y = SensorManager.DATA_Y;
	private final int DATA_Z = SensorManager.DATA_Z;

	Timer soundPoller;

	boolean running = false;

	/**
	 * Recording uses 11025 Hz. Playback uses 5512 Hz (integer division), so a take lasts about
	 * twice as long and sounds about an octave lower.
	 */
	int frequency = 11025;
	int outfrequency = frequency / 2;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * firstRecord marks that only the take's starting buffer has been seen. firstMiss marks that a
	 * quiet buffer has already been seen during the take.
	 */
	boolean firstMiss = false, firstRecord = false;
	File recordingFile;

	private class RecordPlayer extends AsyncTask<Void, Integer, Void> {

		private final boolean API_LEVEL_11 = Build.VERSION.SDK_INT > 11;

		@Override
		protected Void doInBackground(Void... params) {
			Log.v(TAG, "Talking start...");

			// Set and push to audio track..

			AudioTrack audioTrack = null;
			try {

				int bufferSize = AudioTrack.getMinBufferSize(outfrequency,
						channelConfiguration, audioEncoding);
				// getMinBufferSize returns bytes and each short is two bytes, so each chunk
				// written holds half the minimum buffer.
				short[] audiodata = new short[bufferSize / 4];

				DataInputStream dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								recordingFile)));

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						outfrequency, channelConfiguration, audioEncoding,
						bufferSize, AudioTrack.MODE_STREAM);

				audioTrack.play();

				// The loop stops when the file is used up or when onStop clears on.
				while (dis.available() > 0 && on) {
					int i = 0;
					while (dis.available() > 0 && i < audiodata.length) {
						audiodata[i] = dis.readShort();
						i++;
					}

					audioTrack.write(audiodata, 0, i);

					currentTime = System.currentTimeMillis();

					Log.v(TAG, "Talking still...");
				}

				try {
					dis.close();
				} catch (Exception e) {
				}

				// lastSoundPlay, together with the sleep, keeps the recorder from hearing the tail
				// of the playback. Clearing talkingActive and setting reset lets the next handler
				// message show the normal frame.
				lastSoundPlay = System.currentTimeMillis();

				try {
					Thread.sleep(200);
				} catch (Exception e) {

				}

				talkingActive = false;
				reset = true;

			} catch (Throwable t) {
				Log.e(TAG, "Playback Failed");
				return null;
			}

			try {
				audioTrack.stop();
				audioTrack.release();
			} catch (Throwable t) {
			}

			return null;
		}

	}

	private class Recorder extends AsyncTask<Void, Integer, Void> {

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			try {
				DataOutputStream dos = null;

				// bufferSize is a byte count but is used as a count of shorts, so each read
				// requests that many 16-bit samples.
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);

				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						frequency, channelConfiguration, audioEncoding,
						bufferSize);

				short[] buffer = new short[bufferSize];

				audioRecord.startRecording();

				while (running) {

					// The microphone is not read while the tiger acts or its music winds down; the
					// loop rechecks every second.
					if (talkingActive || hurtActive || danceActive
							|| TalkingTiger.danceMusicEnding) {
						try {
							Thread.sleep(1000);
						} catch (Throwable t) {
						}
						continue;
					}

					if (System.currentTimeMillis() - lastSoundPlay < 1000) {
						try {
							Thread.sleep(1000);
						} catch (Throwable t) {
						}
						continue;
					}

					if (System.currentTimeMillis() - TalkingTiger.lastDancePlay < 1000) {
						try {
							Thread.sleep(1000);
						} catch (Throwable t) {
						}
						continue;
					}

					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);

					// The level of this buffer in decibels relative to full scale; see soundLevel.
					int amplVal = soundLevel(buffer, bufferReadResult);

					// Calibration: five reads are discarded, then five levels are averaged.
					// Example: -42, -40, -41, -39 and -38 total -200, giving -40, which becomes
					// minimumSound because it is below 0 and above -100. Integer division
					// truncates toward zero.
					if (minimumSound == 0) {

						for (int i = 0; i < 5; i++) {
							bufferReadResult = audioRecord.read(buffer, 0,
									bufferSize);
						}

						int total5 = 0;

						bufferReadResult = audioRecord.read(buffer, 0,
								bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);

						bufferReadResult = audioRecord.read(buffer, 0,
								bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);

						bufferReadResult = audioRecord.read(buffer, 0,
								bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);

						bufferReadResult = audioRecord.read(buffer, 0,
								bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);

						bufferReadResult = audioRecord.read(buffer, 0,
								bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);

						amplVal = (total5 / 5);
						Log.v(TAG, "amplVal=" + amplVal);
						if (minimumSound > amplVal && amplVal > -100) {
							minimumSound = amplVal;
						}

					}

					// Distance from the noise floor. Example: with a floor of -40 and a level of
					// -24, diff is 16.
					int diff = Math.abs(amplVal - minimumSound);

					Log.v(TAG, "Minimum=" + minimumSound + ", Diff=" + diff);

					if (!danceActive) {

						boolean startedNow = false;

						// A take starts once the level is more than 14 above the floor. Opening
						// the stream truncates the previous take.
						if (!recording && diff > 14) {
							recording = true;
							firstMiss = false;
							firstRecord = true;
							startedNow = true;
							try {
								dos = new DataOutputStream(
										new BufferedOutputStream(
												new FileOutputStream(
														recordingFile)));
							} catch (Exception e) {

							}
						}

						// If the buffer after the starting one is already quiet, the take is
						// dropped without playback and the handler is refreshed.
						if (firstRecord && diff < 10) {
							recording = false;
							firstRecord = false;

							try {
								dos.close();
							} catch (Exception e) {
							}

							reset = true;
							handler.sendMessage(handler.obtainMessage());
							continue;

						}

						// Buffers more than 12 above the floor are written. Diffs from 10 to 12
						// are neither written nor counted as quiet.
						if (recording && diff > 12) {

							if (!startedNow)
								firstRecord = false;

							// A negative read result leaves this loop empty, so nothing is
							// written.
							for (int i = 0; i < bufferReadResult; i++) {

								try {
									dos.writeShort(buffer[i]);
								} catch (Exception e) {
								}

							}
						}

						// firstMiss stays set until the next take starts, so any quiet buffer
						// after the first one ends the take, not only the very next buffer.
						if (firstMiss && recording && diff < 10) {
							recording = false;
							try {
								dos.close();
							} catch (Exception e) {
							}
							// Setting talkingActive before playback makes this loop sleep while
							// the take plays. The player uses the thread pool because this task
							// holds the default executor.
							talkingActive = true;

							RecordPlayer playTask = new RecordPlayer();

							if (Build.VERSION.SDK_INT > 11) {
								playTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								playTask.execute();
							}

							Log.v(TAG, "Invoked Talking ...");

						} else if (recording && diff < 10) {
							firstMiss = true;
						}

						currentTime = System.currentTimeMillis();
					}
				}

				// Leaving while listening ends the recording here.
				try {
					dos.close();
				} catch (Exception e) {
				}

				audioRecord.stop();
				audioRecord.release();
			} catch (Throwable t) {
				Log.e(TAG, "Recording Failed:",t);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Returns the mean absolute sample as dB of full scale: 20 * log10(mean / 32767). Example: a
	 * mean of 3277 gives about -20. All-zero samples give log10(0) = -Infinity, which casts to
	 * Integer.MIN_VALUE. A length of 0 gives NaN, which casts to 0.
	 */
	int soundLevel(short[] buffer, int buflen) {

		double sum = 0;
		double peak = 0;

		for (int i = 0; i < buflen; i++) {
			final double samp = Math.abs(buffer[i]);
			if (samp > peak) {
				peak = samp;
			}
			sum += samp;
		}

		return (int) (20 * Math.log10((sum / buflen) / Short.MAX_VALUE));
	}

	boolean recording = false;

	/**
	 * A one-shot request. The next handler message that reaches the last branch shows the normal
	 * frame and clears it.
	 */
	boolean reset = false;

	Bitmap listeningBMP;

	private class TalkingThread extends TimerTask {

		public void run() {

			if (TalkingTiger.talkingDone) {
				TalkingTiger.talkingDone = false;
				reset = true;
				handler.sendMessage(handler.obtainMessage());
			} else if (!talkingActive && !hurtActive && !danceActive
					&& !recording && !boredActive && currentBottom != 0) {

				Log.e(TAG, "reset in talking=");

				currentBottom = 0;
				handler.sendMessage(handler.obtainMessage());
			}

			else if (!talkingActive) {
				if (!hurtActive && !danceActive && !recording && !boredActive
						&& currentBottom != 0) {

					Log.e(TAG, "reset in talking=");
					currentBottom = 0;
					handler.sendMessage(handler.obtainMessage());
				}

				// While listening, a message is sent every tick so the listening frame stays
				// shown.
				if (recording) {
					handler.sendMessage(handler.obtainMessage());
				}

			} else {
				lastActive = System.currentTimeMillis();

				// Cycles the five talking frames, indices 0 to 4, advancing one every 250 ms.
				currentBottom++;
				if (currentBottom == talkingAnimation.length) {
					currentBottom = 0;

				}

				handler.sendMessage(handler.obtainMessage());

			}
		}

	}

	private class HurtThread extends TimerTask {

		public void run() {

			// hurtBMP is null after onStop, so this check skips the work.
			if (TalkingTiger.hurtActive && hurtBMP != null) {

				currentBottom++;
				lastActive = System.currentTimeMillis();
				Log.v(TAG, "Hurt:" + hurtBMP);

				// With six frames, the seventh run reaches 6. It cancels both this task and its
				// timer, about 2.1 s after the first frame, and reset restores the normal frame.
				if (TalkingTiger.hurtActive
						&& currentBottom >= hurtBMP.length) {
					this.cancel();
					hurtTiming.cancel();

					TalkingTiger.hurtActive = false;

					reset = true;

				}
				handler.sendMessage(handler.obtainMessage());
			}
		}

	}

	int danceTimes = 0;

	private class DanceThread extends TimerTask {

		public void run() {

			if (TalkingTiger.danceActive) {

				lastActive = System.currentTimeMillis();

				currentBottom++;
				// With two dance frames, each wrap takes two ticks. Nine wraps make 18 ticks,
				// about 4.5 s at 250 ms.
				if (currentBottom == danceAnimation.length) {
					currentBottom = 0;
					danceTimes++;
				}

				if (danceTimes >= 9) {
					danceActive = false;
					danceTimes = 0;

					danceMusicEnding = true;

					try {
						dance.pause();
					} catch (Throwable t) {
					}
					try {
						dance.stop();
					} catch (Throwable t) {
					}
					// The paused music never completes, so its end is marked here.
					danceMusicEnding = false;
					// Starts the recorder's one-second wait after the dance.
					lastDancePlay = System.currentTimeMillis();
					
					reset = true;
				}
				handler.sendMessage(handler.obtainMessage());

			}
		}
	}
	
	 @Override  
     protected void onDestroy() {  
        super.onDestroy(); 
        // Removes the ad SDK's floating view set up after initSdk in onCreate.
        AdSdk.dismissFloat(this);
     } 
}
