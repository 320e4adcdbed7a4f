/*
 * Runs ARmatcher in QR mode on 640×480 landscape frames in which Frames.withCode draws codes, and
 * records both QR and image results. Results reach the callbacks only when they change, with an
 * empty string when a code is gone. Adding regions of interest switches reporting to a list with
 * one entry per region. The last two tests drive QRCodeMatcher directly, checking its cropping and
 * the results it posts to a Handler.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QrRecognitionTest {

	private static final int FW = 640, FH = 480;
	private ARmatcher matcher;
	private final List<String> qr = new ArrayList<String>();
	private final List<Integer> images = new ArrayList<Integer>();

	@Before
	public void setUp() {
		matcher = Sdk.matcher(Frames.activity(), ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		matcher.setQRRecognitionCallback(new QRRecorder(qr));
		matcher.setImageRecognitionCallback(images::add);
		matcher.setMatchingType(ARmatcher.QR_MATCHER);
	}

	/** A white ARGB frame with each code drawn at its x, y by zxing's own writer. */
	static int[] frame(Object... textsAndPlaces) throws Exception {
		int[] px = new int[FW * FH];
		Arrays.fill(px, 0xffffffff);
		// Arguments come in triples of text, x and y, and each code is drawn at size 150.
		for (int i = 0; i < textsAndPlaces.length; i += 3)
			Frames.withCode(px, FW, (String) textsAndPlaces[i], (Integer) textsAndPlaces[i + 1], (Integer) textsAndPlaces[i + 2], 150);
		return px;
	}

	@Test
	public void aCodeInTheWholeFrameIsReportedOnceAndThenItsAbsence() throws Exception {
		int[] withCode = frame("hello", 200, 150), blank = frame();
		matcher.processFrame(Frames.yuv(withCode, FW, FH), FW, FH);
		// The same code again is not reported, the blank frame reports an empty string, and the
		// ARGB blank after it changes nothing.
		matcher.processFrame(Frames.yuv(withCode, FW, FH), FW, FH);
		matcher.processFrame(Frames.yuv(blank, FW, FH), FW, FH);
		matcher.processFrame(blank, FW, FH);
		// An ARGB frame is decoded as well as a YUV one.
		matcher.processFrame(frame("world", 10, 10), FW, FH);
		assertEquals(Arrays.asList("hello", "", "world"), qr);
	}

	@Test
	public void bothMatchersRunOnEachFrame() throws Exception {
		int[] withCode = frame("both", 300, 200);
		// The image added is the whole code frame, so that frame both matches as an image and
		// decodes as a QR code.
		int id = matcher.addImage(Frames.bitmap(withCode, FW, FH));
		matcher.setMatchingType(ARmatcher.BOTH_IMAGE_AND_QR_MATCHER);
		matcher.processFrame(Frames.yuv(withCode, FW, FH), FW, FH);
		matcher.processFrame(frame(), FW, FH);
		assertEquals(Arrays.asList(id, -1), images);
		assertEquals(Arrays.asList("both", ""), qr);
	}

	@Test
	public void eachRegionIsDecodedAndTheListReportedWhenOneChanges() throws Exception {
		assertTrue(matcher.addRoi(new ROI(0, 0, 200, 200), FW, FH));
		// Both regions lie inside 640×480 and apart from each other, so both are accepted.
		assertTrue(matcher.addRoi(new ROI(300, 100, 200, 200), FW, FH));
		matcher.processFrame(Frames.yuv(frame("left", 20, 20, "right", 320, 120), FW, FH), FW, FH);
		// The identical second frame adds no event; dropping the right code reports the list with
		// null in its place.
		matcher.processFrame(frame("left", 20, 20, "right", 320, 120), FW, FH);
		matcher.processFrame(frame("left", 20, 20), FW, FH);
		assertEquals(Arrays.asList("rois left right", "rois left null"), qr);
	}

	@Test
	public void aRegionThatDoesNotFitTheFrameDecodesNothing() throws Exception {
		assertTrue(matcher.addRoi(new ROI(0, 0, 200, 200), FW, FH));
		// This region is accepted, yet decoding it logs that the crop does not fit, and its entry
		// stays null.
		assertTrue(matcher.addRoi(new ROI(0, 250, 500, 150), FW, FH));
		matcher.processFrame(frame("left", 20, 20), FW, FH);
		assertEquals(Arrays.asList("rois left null"), qr);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EADMatcher"))
			logged |= item.msg.equals("Crop rectangle does not fit within image data.");
		assertTrue(logged);
	}

	@Test
	public void regionsTooSmallOrOverlappingAreRefusedAndThosePartlyOutsideClamped() {
		// A width of 99 is refused as too small.
		assertFalse(matcher.addRoi(new ROI(0, 0, 99, 200), FW, FH));
		ROI outside = new ROI(-20, 10, 700, 150);
		assertTrue(matcher.addRoi(outside, FW, FH));
		// x = -20 is clamped to 0 and the width of 700 to the frame's 640; y and height stay as
		// given.
		assertEquals(new Rect(0, 10, FW, 150), outside.getScanRectangle());
		// This region overlaps the clamped one's rows 10 to 160, so it is refused.
		assertFalse(matcher.addRoi(new ROI(100, 100, 150, 150), FW, FH));
	}

	@Test
	public void inPortraitARegionIsTurnedIntoTheCameraFrame() {
		ARmatcher portrait = Sdk.matcher(Frames.activity(), ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		int camH = portrait.cameraheight;
		ROI roi = new ROI(50, 100, 150, 120);
		assertTrue(portrait.addRoi(roi));
		// Turned into the portrait camera frame: left = y = 100, top = camH - x - width = camH -
		// 200, and height 120 and width 150 trade places.
		assertEquals(new Rect(100, camH - 50 - 150, 120, 150), roi.getScanRectangle());
	}

	@Test
	public void theDecoderCropsPixelsAndRefusesRegionsOutsideTheFrame() throws Exception {
		QRCodeMatcher decoder = new QRCodeMatcher(Frames.activity(), false, FH, FW, "key");
		int[] px = frame("crop", 400, 300);
		// A 200×190 region at 380, 280 fits the frame and holds the code drawn at 400, 300; a
		// region at the top left holds no code and returns null.
		assertEquals("crop", decoder.processCropFrame(px, FW, FH, new ROI(380, 280, 200, 190)));
		assertNull(decoder.processCropFrame(px, FW, FH, new ROI(0, 0, 200, 200)));
		assertEquals("crop", decoder.processCropFrame(Frames.yuv(px, FW, FH), FW, FH, new ROI(380, 280, 200, 190)));
		// The same crop taken from YUV decodes alike, while a region reaching x = 700, past 640,
		// returns null.
		assertNull(decoder.processCropFrame(Frames.yuv(px, FW, FH), FW, FH, new ROI(500, 280, 200, 190)));
	}

	@Test
	public void theInnerCameraReportsItsRegionsOnceEachRunAndAgainAfterARestart() throws Exception {
		QRCodeMatcher decoder = new QRCodeMatcher(Frames.activity(), true, FH, FW, "key");
		List<Object> sent = new ArrayList<Object>();
		// Results arrive as Messages on the main looper, and each message's obj is recorded.
		decoder.setResultCallback(new Handler(Looper.getMainLooper(), message -> sent.add(message.obj)));
		assertTrue(decoder.addRoi(new ROI(0, 0, 150, 150)));
		assertTrue(decoder.addRoi(new ROI(160, 0, 300, 150)));
		byte[] both = Frames.yuv(Frames.withCode(frame("left", 0, 0), FW, "right", 250, 0, 150), FW, FH);
		for (int run = 1; run <= 2; run++) {
			decoder.start();
			decoder.stop();
			// In each run, two decodes of the same frame post a single message, so the count grows
			// by one per start/stop cycle.
			decoder.startDecodingProcess(both, FW, FH);
			decoder.startDecodingProcess(both, FW, FH);
			// Idling runs the posted messages before they are counted.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(run, sent.size());
		}
		// The result array keeps the regions in the order they were added.
		assertEquals("left", decoder.getRoiResultArray().get(0).foundResult);
		assertEquals("right", decoder.getRoiResultArray().get(1).foundResult);
	}
}
