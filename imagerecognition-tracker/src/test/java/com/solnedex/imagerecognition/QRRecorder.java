/*
 * Test double that turns each QR callback into a string in a shared list the test reads back.
 */
package com.solnedex.imagerecognition;

import com.solnedex.callbacks.ARmatcherQRCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what reaches ARmatcherQRCallBack, one line an event.
 */
class QRRecorder implements ARmatcherQRCallBack {

	private final List<String> events;

	QRRecorder(List<String> events) {
		this.events = events;
	}

	public void onSingleQRrecognitionResult(String qrString) {
		events.add(qrString);
	}

	public void onMultipleQRrecognitionResult(ArrayList<ROI> ROIs) {
		StringBuilder line = new StringBuilder("rois");
		// Each region adds its foundResult; a region with none shows as null, as in "rois left
		// null".
		for (ROI roi : ROIs)
			line.append(' ').append(roi.foundResult);
		events.add(line.toString());
	}
}
