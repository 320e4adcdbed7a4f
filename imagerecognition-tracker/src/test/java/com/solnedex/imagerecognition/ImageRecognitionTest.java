/*
 * Exercises ARmatcher's image recognition without a camera, feeding processFrame ARGB or YUV
 * frames that Frames builds from three W×H pictures named ramp, vertical and checks. Each test
 * starts from a matcher built by Sdk, with the callback appending to results. The callback fires
 * only when the recognised id changes, with -1 for no match. Images come from bitmaps, resources,
 * URLs served by a local HttpServer, files in the cache directory and streams. The tests check
 * their ids, the order in which sources are tried, quality, median filtering and cropping.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageRecognitionTest {

	private static final int W = Frames.W, H = Frames.H;
	private final int[] ramp = Frames.picture(0, W, H), vertical = Frames.picture(1, W, H), checks = Frames.picture(2, W, H);
	private Activity activity;
	private ARmatcher matcher;
	private final List<Integer> results = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Frames.activity();
		matcher = Sdk.matcher(activity, ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		matcher.setImageRecognitionCallback(results::add);
	}

	/**
	 * Writes the bytes to a file in the app's cache directory and returns it, so tests can hand
	 * the matcher a real path.
	 */
	private File file(String name, byte[] data) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	@Test
	public void imagesAddedFromEachSourceAreRecognisedAndRemovable() throws Exception {
		HttpServer server = Frames.serve("/picture.png", Frames.png(vertical, W, H));
		try {
			// An add without an id returns the id it was given, an add with an explicit id returns
			// whether it was taken, and a failed download returns -1.
			int fromBitmap = matcher.addImage(Frames.bitmap(ramp, W, H));
			assertTrue(matcher.addImage(Frames.url(server, "/picture.png"), 10));
			int fromResource = matcher.addImage(android.R.drawable.ic_menu_camera);
			assertTrue(fromResource >= 0);
			assertEquals(-1, matcher.addImage(Frames.url(server, "/missing.png")));

			// The ramp frame matches the bitmap and the vertical frame matches the downloaded
			// image; the checks frame matches nothing, hence -1.
			matcher.processFrame(Frames.yuv(ramp, W, H), W, H);
			matcher.processFrame(Frames.yuv(vertical, W, H), W, H);
			matcher.processFrame(Frames.yuv(checks, W, H), W, H);
			assertEquals(Arrays.asList(fromBitmap, 10, -1), results);

			// Removing an id reports true once and false after.
			assertTrue(matcher.removeImage(10));
			assertFalse(matcher.removeImage(10));
			// With image 10 gone, the vertical frame no longer matches, but -1 is already the last
			// result, so nothing new is reported; the same holds after releaseResources empties
			// the engine.
			matcher.processFrame(Frames.yuv(vertical, W, H), W, H);
			matcher.releaseResources();
			matcher.processFrame(Frames.yuv(ramp, W, H), W, H);
			assertEquals(Arrays.asList(fromBitmap, 10, -1), results);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void imageDataFromFileUrlAndStreamsIsTriedBeforeTheImages() throws Exception {
		HttpServer server = Frames.serve("/ramp.pgm", Frames.pgm(ramp, W, H));
		try {
			// The ramp bitmap, added under id 50, is the same picture as the ramp data loaded
			// next; the frame later reports the data's id, not 50.
			matcher.addImage(Frames.bitmap(ramp, W, H), 50);
			int fromUrl = matcher.addImageFromDataThroughUrl(Frames.url(server, "/ramp.pgm"));
			int fromFile = matcher.addImageFromData(file("vertical.pgm", Frames.pgm(vertical, W, H)).getPath());
			assertTrue(matcher.addImageFromDataThroughStream(new ByteArrayInputStream(Frames.pgm(checks, W, H)), 60));
			// A second stream add under id 60 is refused because the id is taken.
			assertFalse(matcher.addImageFromDataThroughStream(new ByteArrayInputStream(Frames.pgm(checks, W, H)), 60));
			assertEquals(-1, matcher.addImageFromDataThroughUrl(Frames.url(server, "/missing.pgm")));
			assertEquals(-1, matcher.addImageFromData("/no/such/file.pgm"));
			// A missing URL, a missing file and bytes that are not image data each give -1 rather
			// than throwing.
			assertEquals(-1, matcher.addImageFromDataThrougStream(new ByteArrayInputStream("not image data".getBytes())));

			matcher.processFrame(ramp, W, H);
			matcher.processFrame(vertical, W, H);
			matcher.processFrame(Frames.yuv(checks, W, H), W, H);
			assertEquals(Arrays.asList(fromUrl, fromFile, 60), results);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void generatedIdsTakeTheSmallestFreeOneAndATakenIdIsRefused() {
		Bitmap picture = Frames.bitmap(ramp, W, H);
		// Id 0 is free; 1 is then claimed explicitly and refused a second time, so the next free
		// id is 2; after 0 is removed it is reused, and then 3 follows.
		assertEquals(0, matcher.addImage(picture));
		assertTrue(matcher.addImage(picture, 1));
		assertFalse(matcher.addImage(picture, 1));
		assertEquals(2, matcher.addImage(picture));
		matcher.removeImage(0);
		assertEquals(0, matcher.addImage(picture));
		assertEquals(3, matcher.addImage(picture));
	}

	@Test
	public void theCallbackHearsOnlyChangesAndQualitySetsHowCloseAMatchMustBe() {
		int id = matcher.addImage(Frames.bitmap(ramp, W, H));
		int[] noisy = ramp.clone();
		for (int i = 0; i < noisy.length; i += 3)
			noisy[i] = 0xff000000 | (i * 7919 % 256) * 0x010101;
		matcher.processFrame(ramp, W, H);
		matcher.processFrame(ramp, W, H);
		// At quality 80, set by Sdk, the noisy ramp still matches, so no change is heard; at 99 it
		// fails and -1 is reported.
		matcher.processFrame(noisy, W, H);
		matcher.setImageQuality(99);
		matcher.processFrame(noisy, W, H);
		assertEquals(Arrays.asList(id, -1), results);
	}

	@Test
	public void theMedianFilterIgnoresASingleStrayResult() {
		int id = matcher.addImage(Frames.bitmap(ramp, W, H));
		matcher.enableMedianFilter(true);
		// With the filter on, the lone ramp frame between checks frames never reaches the
		// callback; only -1 is reported.
		matcher.processFrame(checks, W, H);
		matcher.processFrame(ramp, W, H);
		matcher.processFrame(checks, W, H);
		matcher.processFrame(checks, W, H);
		assertEquals(Arrays.asList(-1), results);
		// A run of four ramp frames is enough to move the filtered result to the image's id.
		for (int i = 0; i < 4; i++)
			matcher.processFrame(ramp, W, H);
		assertEquals(Arrays.asList(-1, id), results);
	}

	@Test
	public void aCropRectangleLimitsMatchingToItsRegion() {
		int id = matcher.addImage(Frames.bitmap(ramp, W, H));
		// A grey frame twice the picture's size, with the ramp pasted into its bottom-right
		// quarter; the whole frame does not match.
		int fw = 2 * W, fh = 2 * H;
		int[] frame = new int[fw * fh];
		Arrays.fill(frame, 0xff808080);
		for (int y = 0; y < H; y++)
			System.arraycopy(ramp, y * W, frame, (y + H) * fw + W, W);
		matcher.processFrame(frame, fw, fh);
		// The six-argument form takes the rectangle in frame coordinates along with the frame
		// size; cropping to that quarter makes the frame match, and the YUV copy repeats the id,
		// so it adds nothing.
		matcher.setImageCropRect(W, H, W, H, fw, fh);
		matcher.processFrame(frame, fw, fh);
		matcher.processFrame(Frames.yuv(frame, fw, fh), fw, fh);
		assertEquals(Arrays.asList(-1, id), results);
	}

	@Test
	public void theCropRectangleIsClampedAndTurnedIntoTheCameraFrame() {
		int camW = matcher.camerawidth, camH = matcher.cameraheight;
		matcher.setImageCropRect(-10, 20, 100, 50);
		// The expected Rect holds left, top, then width and height less one. In portrait, x = -10
		// clamps to 0 and the rectangle is turned into the camera frame: left = y = 20, top = camH
		// - 0 - 100, then 50 - 1 and 100 - 1.
		assertEquals(new Rect(20, camH - 100, 49, 99), matcher.imageCropRectangle);
		matcher.setImageCropRect(camH - 40, camW - 30, 100, 50);
		// The width is clipped to the 40 pixels right of x = camH - 40 and the height to the 30
		// below y = camW - 30; turned, left = camW - 30, top = camH - (camH - 40) - 40 = 0, then
		// 29 and 39.
		assertEquals(new Rect(camW - 30, 0, 29, 39), matcher.imageCropRectangle);

		ARmatcher landscape = Sdk.matcher(activity, ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		landscape.setImageCropRect(camW - 40, camH - 30, 100, 50);
		// Landscape keeps the axes: 40 and 30 pixels remain, stored as 39 and 29.
		assertEquals(new Rect(camW - 40, camH - 30, 39, 29), landscape.imageCropRectangle);
		landscape.setImageCropRect(10, 20, 100, 50, 60, 60);
		// With a 60×60 frame the clip is 50 by 40 instead, stored as 49 and 39.
		assertEquals(new Rect(10, 20, 49, 39), landscape.imageCropRectangle);
	}

	@Test
	public void aYuvFrameShorterThanItsSizeIsNotDecoded() {
		matcher.setMatchingType(ARmatcher.QR_MATCHER);
		List<String> qr = new ArrayList<String>();
		matcher.setQRRecognitionCallback(new QRRecorder(qr));
		// One byte short of W*H, the frame is refused and logged, so no QR result arrives.
		matcher.processFrame(new byte[W * H - 1], W, H);
		assertTrue(qr.isEmpty());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EADmatcher"))
			logged |= item.msg.equals("Frame size and image data do not match!");
		assertTrue(logged);
	}

	@Test
	public void scaledDecodingAndDownloads() throws Exception {
		int[] big = Frames.picture(0, 1000, 600);
		File png = file("big.png", Frames.png(big, 1000, 600));
		// Decoding a 1000×600 PNG scaled to 300 gives a bitmap whose longer side is at most 300.
		Bitmap fromSD = matcher.decodeScaledImageFromSD(png.getPath(), 300);
		assertTrue(Math.max(fromSD.getWidth(), fromSD.getHeight()) <= 300);
		Bitmap fromResource = matcher.decodeScaledImageFromResource(android.R.drawable.ic_menu_camera, 20);
		assertTrue(Math.max(fromResource.getWidth(), fromResource.getHeight()) <= 20);

		HttpServer server = Frames.serve("/data", "payload".getBytes());
		try {
			// LoadStreamFromString returns the body as a stream, and null for a missing path or
			// for a string that is not a URL.
			assertEquals("payload", new String(matcher.LoadStreamFromString(Frames.url(server, "/data")).readAllBytes()));
			assertNull(matcher.LoadStreamFromString(Frames.url(server, "/other")));
			assertNull(matcher.LoadStreamFromString("not a url"));
		} finally {
			server.stop(0);
		}
	}
}
