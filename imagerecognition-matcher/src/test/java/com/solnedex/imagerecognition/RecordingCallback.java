/*
 * Turns each report into one text line in events, so a test can compare the whole ordered history
 * with a single list equality.
 */
package com.solnedex.imagerecognition;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what the matcher reports, one line an event.
 */
class RecordingCallback implements ARmatcherCallBack {

	final List<String> events = new ArrayList<String>();

	public void ImageRecognitionResult(int index) {
		events.add("image " + index);
	}

	public void QRRecognitionResult(String qrString) {
		events.add("qr " + qrString);
	}

	public void QRROIsRecognitionResult(ArrayList<ROI> ROIs) {
		StringBuilder line = new StringBuilder("rois");
		// Regions are appended in list order, and null is printed for a region that decoded
		// nothing.
		for (ROI roi : ROIs)
			line.append(' ').append(roi.foundResult);
		events.add(line.toString());
	}
}
