/*
 * Tests recognition through processFrame on a portrait matcher built by Licensed. They cover
 * images added from bitmaps, URLs and resources, QR codes in each matching type, regions of
 * interest, the crop rectangle and the median filter. The three picture kinds are W by H, and the
 * QR frames are 640 by 480 white with codes drawn by Frames.withCode. Each test compares the
 * ordered list of callback events.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

	private static final int W = Frames.W, H = Frames.H, FW = 640, FH = 480;
	private final int[] ramp = Frames.picture(0, W, H), vertical = Frames.picture(1, W, H), checks = Frames.picture(2, W, H);
	private final RecordingCallback callback = new RecordingCallback();
	private Activity activity;
	private ARmatcher matcher;

	@Before
	public void setUp() throws Exception {
		activity = Frames.activity();
		matcher = Licensed.matcher(activity, callback, ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
	}

	private static int[] white() {
		int[] px = new int[FW * FH];
		Arrays.fill(px, 0xffffffff);
		return px;
	}

	@Test
	public void imagesAddedFromEachSourceAreRecognisedAndRemovable() throws Exception {
		HttpServer server = Frames.serve("/vertical.png", Frames.png(vertical, W, H));
		try {
			// Without an id, addImage returns the new id, or -1 when the URL yields nothing. Given
			// an id, it returns whether the image was stored.
			int fromBitmap = matcher.addImage(Frames.bitmap(ramp, W, H));
			int fromUrl = matcher.addImage(Frames.url(server, "/vertical.png"));
			assertTrue(matcher.addImage(Frames.bitmap(checks, W, H), 40));
			assertTrue(matcher.addImage(Frames.url(server, "/vertical.png"), 41));
			assertEquals(-1, matcher.addImage(Frames.url(server, "/missing.png")));
			assertTrue(matcher.addImage(android.R.drawable.ic_menu_camera) >= 0);
			assertTrue(matcher.addImage(android.R.drawable.ic_menu_camera, 42));

			// The YUV ramp matches fromBitmap, the vertical frame matches fromUrl and checks
			// matches 40. Once 40 is removed, checks gives -1 and the ramp gives fromBitmap again.
			// After releaseResources the ramp gives -1, and a second removal of the same id
			// returns false.
			matcher.processFrame(Frames.yuv(ramp, W, H), W, H);
			matcher.processFrame(vertical, W, H);
			matcher.processFrame(checks, W, H);
			assertTrue(matcher.removeImage(40));
			matcher.processFrame(checks, W, H);
			assertTrue(matcher.removeImage(fromUrl));
			assertFalse(matcher.removeImage(fromUrl));
			matcher.processFrame(ramp, W, H);
			matcher.releaseResources();
			matcher.processFrame(ramp, W, H);
			assertEquals(Arrays.asList("image " + fromBitmap, "image " + fromUrl, "image 40", "image -1",
					"image " + fromBitmap, "image -1"), callback.events);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void codesAndImagesAreReportedInEachMatchingType() throws Exception {
		int[] coded = Frames.withCode(white(), FW, "three", 100, 100, 150);
		int id = matcher.addImage(Frames.bitmap(coded, FW, FH));
		matcher.setMatchingType(ARmatcher.QR_MATCHER);
		// In QR mode the coded frame reports only its text, even though it was also added as an
		// image. The plain white frame then reports image -1.
		matcher.processFrame(Frames.yuv(coded, FW, FH), FW, FH);
		matcher.processFrame(white(), FW, FH);
		matcher.setMatchingType(ARmatcher.BOTH_IMAGE_AND_QR_MATCHER);
		matcher.processFrame(Frames.withCode(white(), FW, "four", 300, 200, 150), FW, FH);
		// With both types set, one frame can bring two events: the image id first, then the code.
		matcher.processFrame(Frames.yuv(coded, FW, FH), FW, FH);
		assertEquals(Arrays.asList("qr three", "image -1", "qr four", "image " + id, "qr three"), callback.events);
	}

	@Test
	public void regionsAreDecodedAndReportedWhenOneChanges() throws Exception {
		assertTrue(matcher.addRoi(new ROI(0, 0, 200, 200), FW, FH));
		assertTrue(matcher.addRoi(new ROI(300, 100, 200, 200), FW, FH));
		// Does not fit the turned frame, so it decodes nothing rather than the region before it.
		assertTrue(matcher.addRoi(new ROI(0, 250, 500, 150), FW, FH));
		matcher.setMatchingType(ARmatcher.QR_MATCHER);
		int[] both = Frames.withCode(Frames.withCode(white(), FW, "left", 20, 20, 150), FW, "right", 320, 120, 150);
		// Regions come back in the order they were added, with null where nothing decoded. The
		// ARGB copy of the same frame changes nothing, so it brings no event.
		matcher.processFrame(Frames.yuv(both, FW, FH), FW, FH);
		matcher.processFrame(both, FW, FH);
		matcher.processFrame(Frames.withCode(white(), FW, "left", 20, 20, 150), FW, FH);
		assertEquals(Arrays.asList("rois left right null", "rois left null null"), callback.events);
	}

	@Test
	public void regionsTooSmallOrOverlappingAreRefusedAndThosePartlyOutsideClamped() throws Exception {
		// A width of 99 is refused, while 150 and 200 pass.
		assertFalse(matcher.addRoi(new ROI(0, 0, 99, 200), FW, FH));
		ROI outside = new ROI(-20, 10, 700, 150);
		assertTrue(matcher.addRoi(outside, FW, FH));
		// The region at x −20 that is 700 wide is clamped to 0 and to the 640 frame width, so its
		// rectangle reads 0, 10, 640, 150. The next region overlaps it and is refused.
		assertEquals(new Rect(0, 10, FW, 150), outside.getScanRectangle());
		assertFalse(matcher.addRoi(new ROI(100, 100, 150, 150), FW, FH));

		ARmatcher portrait = Licensed.matcher(activity, callback, ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		int camH = (Integer) Frames.field(portrait, "cameraheight");
		ROI roi = new ROI(50, 100, 150, 120);
		// Without a frame size, the region is turned into the camera frame, so ROI 50, 100, 150,
		// 120 becomes 100, camH − 50 − 150, 120, 150.
		assertTrue(portrait.addRoi(roi));
		assertEquals(new Rect(100, camH - 50 - 150, 120, 150), roi.getScanRectangle());
	}

	@Test
	public void aCropLimitsImageMatchingToItsRegion() {
		int id = matcher.addImage(Frames.bitmap(ramp, W, H));
		int[] frame = new int[FW * FH];
		Arrays.fill(frame, 0xff808080);
		// The ramp sits at x 200, y 100 in a grey frame. The whole frame does not match it, but a
		// crop of exactly that area does, and a W by H frame of checks then gives -1.
		for (int y = 0; y < H; y++)
			System.arraycopy(ramp, y * W, frame, (y + 100) * FW + 200, W);
		matcher.processFrame(frame, FW, FH);
		matcher.setImageMatcherCrop(200, 100, W, H, FW, FH);
		matcher.processFrame(frame, FW, FH);
		matcher.processFrame(Frames.yuv(checks, W, H), W, H);
		assertEquals(Arrays.asList("image -1", "image " + id, "image -1"), callback.events);
	}

	@Test
	public void theCropIsClampedAndTurnedIntoTheCameraFrame() throws Exception {
		int camW = (Integer) Frames.field(matcher, "camerawidth"), camH = (Integer) Frames.field(matcher, "cameraheight");
		// Here x −5 is clamped and the crop is turned into the camera frame, giving 20, camH −
		// 100, 50, 99. The next call leaves 30 pixels after camW − 30, so that side becomes 29.
		matcher.setImageMatcherCrop(-5, 20, 100, 50);
		assertEquals(new Rect(20, camH - 100, 50, 99), Frames.field(matcher, "imageCropRectangle"));
		matcher.setImageMatcherCrop(10, camW - 30, 100, 50);
		assertEquals(new Rect(camW - 30, camH - 110, 29, 99), Frames.field(matcher, "imageCropRectangle"));
		// With a 60 by 40 frame size there is no turning, and the 100 by 50 crop is clamped to 59
		// and 39.
		matcher.setImageMatcherCrop(10, 20, 100, 50, 60, 40);
		assertEquals(new Rect(10, 20, 59, 39), Frames.field(matcher, "imageCropRectangle"));

		ARmatcher landscape = Licensed.matcher(activity, callback, ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		// Only the last call is checked: in landscape the crop stays unturned and is clamped to
		// camW − 1 and camH − 1.
		landscape.setImageMatcherCrop(10, 20, camW + 5, camH, 0, 0);
		landscape.setImageMatcherCrop(10, 20, camW + 5, camH);
		assertEquals(new Rect(10, 20, camW - 1, camH - 1), Frames.field(landscape, "imageCropRectangle"));
	}

	@Test
	public void theCallbackHearsOnlyChangesAndTheMedianFilterIgnoresAStrayResult() {
		int id = matcher.addImage(Frames.bitmap(ramp, W, H));
		matcher.processFrame(ramp, W, H);
		matcher.processFrame(ramp, W, H);
		// With the filter on, the single ramp between the checks frames brings no event, while the
		// checks frames bring image -1.
		matcher.enableMedianFilter(true);
		matcher.processFrame(checks, W, H);
		matcher.processFrame(ramp, W, H);
		matcher.processFrame(checks, W, H);
		matcher.processFrame(checks, W, H);
		assertEquals(Arrays.asList("image " + id, "image -1"), callback.events);
		// All five filter slots take results in turn, so the image is reported at the fourth frame
		// of it, not the third.
		for (int i = 0; i < 3; i++)
			matcher.processFrame(ramp, W, H);
		assertEquals(Arrays.asList("image " + id, "image -1"), callback.events);
		matcher.processFrame(ramp, W, H);
		assertEquals(Arrays.asList("image " + id, "image -1", "image " + id), callback.events);
	}
}
