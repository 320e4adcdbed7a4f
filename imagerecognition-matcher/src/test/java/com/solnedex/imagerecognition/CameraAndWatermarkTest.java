/*
 * Robolectric tests of an ARmatcher's camera path, its watermark, its view sizes, scaled decoding
 * and the constructor without a screen size. setUp builds a fresh portrait matcher through
 * Licensed, so the native engine starts empty. Frames reach recognition through the shadow
 * camera's preview callback or through processFrame, and RecordingCallback keeps the reports in
 * order. The helpers play the window's part for the camera surface and idle the main looper so
 * that posted work runs.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraAndWatermarkTest {

	private final RecordingCallback callback = new RecordingCallback();
	private Activity activity;
	private ARmatcher matcher;

	@Before
	public void setUp() throws Exception {
		activity = Frames.activity();
		matcher = Licensed.matcher(activity, callback, ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** The window's part: the surface of the camera view is created or destroyed. */
	private static void surface(ImageRecognitionCamera view, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback surfaceCallback : holder.getCallbacks())
			if (created)
				surfaceCallback.surfaceCreated(holder);
			else
				surfaceCallback.surfaceDestroyed(holder);
	}

	/**
	 * Polls up to 200 times, 25 ms apart, which is about five seconds in all, and idles the main
	 * looper each time so work posted from background threads runs. On timeout it returns quietly,
	 * and the caller's next assertion fails.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cameraFramesReachRecognitionUntilStopReleasesTheCamera() {
		// Frames must have the camera frame size that the matcher worked out, which is read here
		// from its private fields.
		int w = (Integer) Frames.field(matcher, "camerawidth"), h = (Integer) Frames.field(matcher, "cameraheight");
		int[] picture = Frames.picture(0, w, h);
		int id = matcher.addImage(Frames.bitmap(picture, w, h));
		matcher.start();
		ImageRecognitionCamera view = (ImageRecognitionCamera) matcher.getCameraViewInstance().getChildAt(0);
		surface(view, true);
		// Reflection reaches the Camera inside the view's preview object. Its shadow lets the test
		// push frames and check previewing and release.
		ShadowCamera camera = shadowOf((Camera) Frames.field(Frames.field(view, "preview"), "camera"));
		assertTrue(camera.isPreviewing());
		// Three identical frames bring one event, because the matcher reports a result only when
		// it differs from the last one.
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		assertEquals(Arrays.asList("image " + id), callback.events);

		matcher.stop();
		// Stop takes the camera view out of its container, but the camera is released only once
		// the surface is then destroyed.
		assertEquals(0, matcher.getCameraViewInstance().getChildCount());
		surface(view, false);
		assertTrue(camera.isReleased());

		// After a new start the same image is reported again, so the last result does not carry
		// over. processFrame with ARGB ints reaches recognition without a camera.
		matcher.start();
		matcher.processFrame(picture, w, h);
		assertEquals(Arrays.asList("image " + id, "image " + id), callback.events);
		// In portrait the true view width is the camera height, and the true view height is the
		// camera width.
		assertEquals(h, matcher.getTrueMatcherViewWidth());
		assertEquals(w, matcher.getTrueMatcherViewHeight());
	}

	@Test
	public void theWatermarkTurnsBlackWithoutItsImageAndIsDownloadedAgainOnStart() throws Exception {
		View watermark = (View) Frames.field(matcher, "WaterMarkPortrait");
		View layout = (View) Frames.field(matcher, "WaterMarkLayout");
		// With the proxy closed the download fails and the watermark gets a black background. Its
		// layout joins the window only after five seconds.
		waitFor(() -> watermark.getBackground() != null);
		assertEquals(Color.BLACK, ((ColorDrawable) watermark.getBackground()).getColor());
		assertNull(layout.getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull(layout.getParent());

		// Pointing http.proxyPort at this server routes the matcher's download of the 40 by 20 PNG
		// here, since Licensed set the proxy host. A new start downloads it again.
		HttpServer proxy = Frames.serve("/wm/watermark2.png", Frames.png(Frames.picture(0, 40, 20), 40, 20));
		try {
			System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
			matcher.start();
			waitFor(() -> watermark.getBackground() instanceof BitmapDrawable);
			assertEquals(40, ((BitmapDrawable) watermark.getBackground()).getBitmap().getWidth());
			assertTrue((Boolean) Frames.field(matcher, "isWaterMarkDownloaded"));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void landscapeViewSizeAndScaledDecoding() throws Exception {
		ARmatcher landscape = Licensed.matcher(activity, callback, ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(Frames.field(landscape, "camerawidth"), landscape.getTrueMatcherViewWidth());
		assertEquals(Frames.field(landscape, "cameraheight"), landscape.getTrueMatcherViewHeight());

		File png = new File(activity.getCacheDir(), "big.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			out.write(Frames.png(Frames.picture(0, 1000, 600), 1000, 600));
		}
		// Only the larger side is checked against 300, so the test holds whether the 1000 by 600
		// picture is shrunk by sampling, by scaling or by both.
		Bitmap fromSD = matcher.decodeScaledImageFromSD(png.getPath(), 300);
		assertTrue(Math.max(fromSD.getWidth(), fromSD.getHeight()) <= 300);
		Bitmap fromResource = matcher.decodeScaledImageFromResource(android.R.drawable.ic_menu_camera, 20);
		assertTrue(Math.max(fromResource.getWidth(), fromResource.getHeight()) <= 20);
	}

	@Test
	public void withoutAScreenSizeThereIsNoCameraToStartAndFramesPassedInAreMatched() throws Exception {
		ARmatcher bare = Licensed.matcherWithoutScreen(activity, callback);
		int[] picture = Frames.picture(0, Frames.W, Frames.H);
		int id = bare.addImage(Frames.bitmap(picture, Frames.W, Frames.H));
		bare.start();
		// Without a screen size there is no camera layout, so start takes no wake lock.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		bare.processFrame(picture, Frames.W, Frames.H);
		bare.stop();
		assertEquals(Arrays.asList("image " + id), callback.events);
	}
}
