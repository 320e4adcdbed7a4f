/*
 * Robolectric tests of an ARtracker built by Sdk.tracker for a 720 by 1280 screen. They cover
 * recognition ids, corner and matrix callbacks, corner correction for orientation, crop and
 * tablet, overlays passed to the GL layer view, overlay download and the layer's wake lock.
 * Callbacks append to three lists kept per test, and frames are Frames pictures at the tracker's
 * camera size sent as YUV. The layer's GL callbacks are called directly with null arguments to
 * drive its drawing.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ARtrackerTest {

	private static final int SCREEN_W = 720, SCREEN_H = 1280;
	private Activity activity;
	private final List<int[]> corners = new ArrayList<int[]>();
	private final List<double[]> matrices = new ArrayList<double[]>();
	private final List<Integer> ids = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Frames.activity();
	}

	private ARtracker tracker(int orientation) {
		ARtracker tracker = Sdk.tracker(activity, orientation, SCREEN_W, SCREEN_H);
		tracker.setTrackingCornersCallBack(corners::add);
		tracker.setTrackingMatrixCallBack(matrices::add);
		tracker.setImageRecognitionCallback(ids::add);
		return tracker;
	}

	/**
	 * Pictures take the tracker's camera frame size, so a stored picture fills the whole frame.
	 */
	private static int[] picture(ARtracker tracker, int kind) {
		return Frames.picture(kind, tracker.camerawidth, tracker.cameraheight);
	}

	private static void show(ARtracker tracker, int[] picture) {
		tracker.processFrame(Frames.yuv(picture, tracker.camerawidth, tracker.cameraheight), tracker.camerawidth, tracker.cameraheight);
	}

	private static GLLayerView layer(ARtracker tracker) {
		return (GLLayerView) Frames.field(tracker, "glEngineView");
	}

	/**
	 * The map holds each image id's bound texture, or -1 once its overlay is removed.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Integer, Integer> textures(GLLayerView layer) {
		return (Map<Integer, Integer>) Frames.field(layer, "TrackedOverlays");
	}

	@Test
	public void aTrackedImageSendsItsIdCornersAndMatrix() {
		ARtracker tracker = tracker(ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		int w = tracker.camerawidth, h = tracker.cameraheight;
		int id = tracker.addImage(Frames.bitmap(picture(tracker, 0), w, h));
		tracker.setTrackingType(ARtracker.TRACKING_TYPE_1);
		show(tracker, picture(tracker, 0));
		// In landscape, corners scale by r, which is the screen height over the camera height. A
		// full-frame match gives the frame's four scaled corners from the origin clockwise, and
		// the matrix is diagonal with w and h as its first two entries.
		float r = (float) SCREEN_H / h;
		assertEquals(Arrays.asList(id), ids);
		assertArrayEquals(new int[] { 0, 0, (int) (w * r), 0, (int) (w * r), (int) (h * r), 0, (int) (h * r) }, corners.get(0));
		assertArrayEquals(new double[] { w, 0, 0, 0, 0, h, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, matrices.get(0), 0);

		// A picture that was never stored reports -1 and eight zero corners.
		show(tracker, picture(tracker, 1));
		assertEquals(Arrays.asList(id, -1), ids);
		assertArrayEquals(new int[8], corners.get(1));
	}

	@Test
	public void imageDataTracksWithTypeTwoAndCodesAreReadOnTheSameFrames() throws Exception {
		ARtracker tracker = tracker(ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		int w = tracker.camerawidth, h = tracker.cameraheight;
		int[] withCode = Frames.withCode(Frames.picture(2, w, h), w, "tracked", w / 4, h / 4, h / 2);
		// The image comes from a PGM stream of the coded picture. With type 2 tracking and both
		// matchers, one frame yields both the id and the code text.
		int id = tracker.addImageFromDataThrougStream(new java.io.ByteArrayInputStream(Frames.pgm(withCode, w, h)));
		List<String> qr = new ArrayList<String>();
		tracker.setQRRecognitionCallback(new QRRecorder(qr));
		tracker.setTrackingType(ARtracker.TRACKING_TYPE_2);
		tracker.setMatchingType(ARmatcher.BOTH_IMAGE_AND_QR_MATCHER);
		show(tracker, withCode);
		assertEquals(Arrays.asList(id), ids);
		assertEquals(Arrays.asList("tracked"), qr);
	}

	@Test
	public void cornersAreCorrectedForTheOrientationCropAndTablet() {
		ARtracker portrait = tracker(ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		int w = portrait.camerawidth, h = portrait.cameraheight;
		portrait.addImage(Frames.bitmap(picture(portrait, 0), w, h));
		portrait.setTrackingType(ARtracker.TRACKING_TYPE_1);
		// In portrait, r is the screen width over the camera height, and each corner is turned.
		// Screen x is 720 minus the scaled y, and screen y is the scaled x, giving (720, 0), (720,
		// rw), (720 − rh, rw), (720 − rh, 0).
		float r = (float) SCREEN_W / h;
		assertEquals(r, (Float) Frames.field(portrait, "relation_correction_value"), 0);
		show(portrait, picture(portrait, 0));
		int rw = (int) (w * r), rh = (int) (h * r);
		assertArrayEquals(new int[] { SCREEN_W, 0, SCREEN_W, rw, SCREEN_W - rh, rw, SCREEN_W - rh, 0 }, corners.get(0));

		portrait.setTabletCornersCorrection(true);
		// The shift is 10.4 % of the screen width: 720 × 10.4 / 100 = 74.88.
		float shift = SCREEN_W * 10.4f / 100;
		assertEquals(shift, (Float) Frames.field(portrait, "tablet_displacement_correction_value"), 0);
		int[] framed = new int[w * h];
		Arrays.fill(framed, 0xff808080);
		int[] small = Frames.picture(0, w / 2, h / 2);
		for (int y = 0; y < h / 2; y++)
			System.arraycopy(small, y * (w / 2), framed, (y + 10) * w + 20, w / 2);
		// releaseResources drops the full-size image, so only the half-size one, placed at 20, 10,
		// can match inside the crop.
		portrait.releaseResources();
		portrait.addImage(Frames.bitmap(small, w / 2, h / 2));
		portrait.setImageCropRect(20, 10, w / 2, h / 2, w, h);
		show(portrait, framed);
		// Each value is truncated in steps. Scaled x plus the tablet shift is cast to int, then
		// the separately truncated scaled crop offset is added. Both coordinates are then turned
		// as in portrait above.
		int x0 = (int) (0 * r + shift) + (int) (20 * r), y0 = (int) (10 * r);
		int x1 = (int) ((w / 2) * r + shift) + (int) (20 * r), y1 = (int) ((h / 2) * r) + (int) (10 * r);
		assertArrayEquals(new int[] { SCREEN_W - y0, x0, SCREEN_W - y0, x1, SCREEN_W - y1, x1, SCREEN_W - y1, x0 }, corners.get(1));
	}

	@Test
	public void overlaysReachTheGlLayerWhichBindsThemOrAnimates() throws Exception {
		ARtracker tracker = tracker(ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		int w = tracker.camerawidth, h = tracker.cameraheight;
		int withOverlay = tracker.addImage(Frames.bitmap(picture(tracker, 0), w, h));
		int without = tracker.addImage(Frames.bitmap(picture(tracker, 1), w, h));
		tracker.setTrackingType(ARtracker.TRACKING_TYPE_1);
		tracker.setTrackedImageOverlay(withOverlay, Frames.bitmap(picture(tracker, 2), w, h));
		// With an overlay set, start adds the layer to the camera view; without one the layer
		// stays out.
		tracker.start();
		GLLayerView layer = layer(tracker);
		assertTrue(tracker.getCameraViewInstance().indexOfChild(layer) >= 0);

		layer.onSurfaceCreated(null, null);
		// Once the layer is given its surface size, it holds six animation textures.
		layer.onSurfaceChanged(null, SCREEN_H, SCREEN_W);
		assertEquals(6, ((List<?>) Frames.field(layer, "animationTextures")).size());
		show(tracker, picture(tracker, 0));
		layer.onDrawFrame(null);
		assertNotEquals(-1, (int) textures(layer).get(withOverlay));
		assertEquals(withOverlay, layer.preveusimageIndexTracked);

		show(tracker, picture(tracker, 1));
		layer.onDrawFrame(null);
		// Tracking the image without an overlay starts the animation. It shows frame 1 on the
		// first draw and again on an immediate redraw, then frame 2 after 360 ms, so frames
		// advance with time rather than with draws.
		assertEquals(1, Frames.field(layer, "currentAnimationframe"));
		layer.onDrawFrame(null);
		assertEquals(1, Frames.field(layer, "currentAnimationframe"));
		Thread.sleep(360);
		layer.onDrawFrame(null);
		assertEquals(2, Frames.field(layer, "currentAnimationframe"));

		// The animation took the place of the overlay, which is bound again when its image is
		// tracked again; a new texture is bound afresh too.
		assertEquals(-2, layer.preveusimageIndexTracked);
		show(tracker, picture(tracker, 0));
		layer.onDrawFrame(null);
		assertEquals(withOverlay, layer.preveusimageIndexTracked);
		tracker.setTrackedImageOverlay(withOverlay, Frames.bitmap(picture(tracker, 1), w, h));
		show(tracker, picture(tracker, 2));
		layer.onDrawFrame(null);
		assertEquals(-2, layer.preveusimageIndexTracked);
		// Every change of tracked image is reported, ending with -1 for the unstored picture.
		assertEquals(Arrays.asList(withOverlay, without, withOverlay, -1), ids);
	}

	@Test
	public void anOverlayFromAUrlAfterStartShowsTheLayerWhichKeepsTheScreenOnWhileResumed() throws Exception {
		ARtracker tracker = tracker(ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		GLLayerView layer = layer(tracker);
		PowerManager.WakeLock screenOn = (PowerManager.WakeLock) Frames.field(layer, "wakeLock");
		// The lock starts released, and start does not take it while the layer is out of the view.
		assertFalse(screenOn.isHeld());
		tracker.start();
		assertEquals(-1, tracker.getCameraViewInstance().indexOfChild(layer));
		HttpServer server = Frames.serve("/overlay.png", Frames.png(Frames.picture(0, 40, 30), 40, 30));
		try {
			tracker.setTrackedImageOverlay(3, Frames.url(server, "/overlay.png"));
			// The download runs off the main thread, so the test idles the main looper up to 100
			// times, 50 ms apart, until the layer is attached.
			for (int i = 0; i < 100 && layer.getParent() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop(0);
		}
		assertTrue(tracker.getCameraViewInstance().indexOfChild(layer) >= 0);
		assertTrue(screenOn.isHeld());
		// One stop after two starts releases the lock, and a further start attaches the layer and
		// takes the lock again.
		tracker.start();
		tracker.stop();
		assertFalse(screenOn.isHeld());
		tracker.start();
		assertTrue(tracker.getCameraViewInstance().indexOfChild(layer) >= 0);
		assertTrue(screenOn.isHeld());
	}

	@Test
	public void aResourceTurnedByNoDegreesKeepsABitmapThatCanBeDrawn() {
		BitmapDrawable turned = (BitmapDrawable) UtilitiesFunctions.getRotatedImageFromID(activity, android.R.drawable.ic_menu_camera, 0);
		assertFalse(turned.getBitmap().isRecycled());
	}

	@Test
	public void aReplacedOverlayFreesItsOldTextureAndARemovedOneHasNone() {
		ARtracker tracker = tracker(ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		int w = tracker.camerawidth, h = tracker.cameraheight;
		GLLayerView layer = layer(tracker);
		tracker.setTrackedImageOverlay(5, Frames.bitmap(picture(tracker, 0), w, h));
		tracker.setTrackedImageOverlay(5, android.R.drawable.ic_menu_camera);
		// A second overlay for id 5 replaces the first. Overlays are kept as encoded bytes, and
		// the resource overlay decodes narrower than the camera width.
		assertEquals(1, tracker.getOverlaysArray().size());
		Bitmap replaced = BitmapFactory.decodeByteArray(tracker.getOverlaysArray().get(0).imagebyteArray, 0,
				tracker.getOverlaysArray().get(0).imagebyteArray.length);
		assertTrue(replaced.getWidth() < w);
		layer.onDrawFrame(null);
		int first = textures(layer).get(5);

		// The replacing bitmap gets the same texture id on the next draw.
		tracker.setTrackedImageOverlay(5, Frames.bitmap(picture(tracker, 1), w, h));
		layer.onDrawFrame(null);
		assertEquals(first, (int) textures(layer).get(5));

		// After removal and a draw, the map holds -1 for id 5. releaseResources then empties the
		// tracker's image array.
		tracker.removeTrackedImageOverlay(5);
		layer.onDrawFrame(null);
		assertEquals(-1, (int) textures(layer).get(5));
		tracker.releaseResources();
		assertTrue(tracker.isSFImageArrayEmpty());
	}

	@Test
	public void anOverlayFromAUrlIsDownloadedAndScaled() throws Exception {
		ARtracker tracker = tracker(ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		HttpServer server = Frames.serve("/overlay.png", Frames.png(Frames.picture(0, 1000, 800), 1000, 800));
		try {
			// The 1000 by 800 PNG is downloaded in the background and stored under pool id 3.
			// Neither side of its stored bytes, once decoded, exceeds MAX_IMAGE_OVERLAY_SIZE.
			tracker.setTrackedImageOverlay(3, Frames.url(server, "/overlay.png"));
			for (int i = 0; i < 100 && tracker.getOverlaysArray().isEmpty(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			byte[] png = tracker.getOverlaysArray().get(0).imagebyteArray;
			Bitmap overlay = BitmapFactory.decodeByteArray(png, 0, png.length);
			assertTrue(Math.max(overlay.getWidth(), overlay.getHeight()) <= ARtracker.MAX_IMAGE_OVERLAY_SIZE);
			assertEquals(3, tracker.getOverlaysArray().get(0).imagePoolID);
		} finally {
			server.stop(0);
		}
	}
}
