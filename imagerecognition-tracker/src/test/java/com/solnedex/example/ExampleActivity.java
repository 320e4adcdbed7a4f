/*
 * Builds an ARtracker in onCreate from the display's pixel size in portrait and adds one drawable.
 * It chooses tracking type 1 with both image and QR matching and registers the activity for image
 * ids, corners and QR results. It then shows the tracker's camera view as content and starts it.
 * Each callback prints what it receives to standard output.
 */
package com.solnedex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.solnedex.callbacks.ARmatcherImageCallBack;
import com.solnedex.callbacks.ARmatcherQRCallBack;
import com.solnedex.callbacks.ARtrackerCornersCallBack;
import com.solnedex.imagerecognition.ARmatcher;
import com.solnedex.imagerecognition.ARtracker;
import com.solnedex.imagerecognition.ROI;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An app's Activity using the SDK: it tracks one picture, reads QR codes and prints what it hears.
 */
public class ExampleActivity extends Activity
		implements ARmatcherImageCallBack, ARtrackerCornersCallBack, ARmatcherQRCallBack {

	static final String API_KEY = "YOUR_API_KEY";
	static final int PICTURE = android.R.drawable.ic_menu_camera;
	ARtracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics screen = getResources().getDisplayMetrics();
		// The screen size passed in is the display's width and height in pixels.
		tracker = new ARtracker(this, API_KEY, ARmatcher.SCREEN_ORIENTATION_PORTRAIT,
				screen.widthPixels, screen.heightPixels, true, true);
		System.out.println("added picture, id " + tracker.addImage(PICTURE));
		tracker.setTrackingType(ARtracker.TRACKING_TYPE_1);
		tracker.setMatchingType(ARmatcher.BOTH_IMAGE_AND_QR_MATCHER);
		// Callbacks are set before start, so every result produced after start reaches this
		// activity.
		tracker.setImageRecognitionCallback(this);
		tracker.setTrackingCornersCallBack(this);
		tracker.setQRRecognitionCallback(this);
		setContentView(tracker.getCameraViewInstance());
		tracker.start();
	}

	public void onImageRecognitionResult(int index) {
		System.out.println("image: " + index);
	}

	public void onImageCornersChanged(int[] corners) {
		System.out.println("corners: " + Arrays.toString(corners));
	}

	public void onSingleQRrecognitionResult(String qrString) {
		System.out.println("QR code: \"" + qrString + "\"");
	}

	/**
	 * Only the number of regions is printed.
	 */
	public void onMultipleQRrecognitionResult(ArrayList<ROI> ROIs) {
		System.out.println("QR regions: " + ROIs.size());
	}
}
