package com.solnedex.imagerecognition;

import android.util.Log;

/**
 * Debug output of the SDK, logged under the tag "SOLNEDEX".
 */
final class DebugLogger {

	/**
	 * This is the same tag the other classes log under, so all SDK output can be filtered
	 * together.
	 */
	private final static String TAG = "SOLNEDEX";

	public static void PrintLogI(String message) {
		Log.i(TAG, message);
	}

	public static void PrintLogD(String message) {
		Log.d(TAG, message);
	}
}
