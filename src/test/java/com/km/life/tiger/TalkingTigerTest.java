package com.km.life.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkingTigerTest {

	@Test
	public void startShowsIdleTigerAndInstructions() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 30 : -30);
				try { Thread.sleep(20); } catch (InterruptedException e) { }
				return size;
			}
		});
		ActivityController<TalkingTiger> controller = Robolectric.buildActivity(TalkingTiger.class).setup();
		TalkingTiger tiger = controller.get();
		for (int i = 0; i < 200 && tiger.loading; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(tiger.normal, ((BitmapDrawable) tiger.bottomImgView.getDrawable()).getBitmap());
		assertEquals("You can start talking or shake phone for Tiger to dance. You can touch Tiger she will get upset.",
				ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
