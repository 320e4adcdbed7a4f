/*
 * Builds ARmatcher with a key and no AESCrypt mock, so the licence check refuses it. The test
 * shows that the refused matcher logs the refusal, ignores both byte and int frames, and does not
 * start a camera session.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void anOrdinaryKeyIsRefusedAndNothingRuns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ARmatcher matcher = new ARmatcher(activity, "an-ordinary-api-key", ARmatcher.SCREEN_ORIENTATION_PORTRAIT, 480, 800, true);
		List<Integer> results = new ArrayList<Integer>();
		matcher.setImageRecognitionCallback(results::add);

		boolean refused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ARmatcher.TAG))
			refused |= item.type == Log.INFO && item.msg.equals("Invalid API Key");
		assertTrue(refused);
		// 640 * 480 * 3 / 2 bytes is the size of a full YUV 4:2:0 frame, the same size the other
		// tests accept.
		matcher.processFrame(new byte[640 * 480 * 3 / 2], 640, 480);
		matcher.processFrame(new int[640 * 480], 640, 480);
		assertEquals(0, results.size());
		matcher.start();
		// start() neither creates a camera view nor takes a wake lock.
		assertNull(matcher.getCameraViewInstance());
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}
}
