package com.solnedex.imagerecognition;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;

import android.app.Activity;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Builds the SDK's objects as an app does, behind the licence check: the test's own mock of
 * AESCrypt answers the package name while the constructor runs.
 */
final class Sdk {

	static ARmatcher matcher(Activity activity, int orientation) {
		try (MockedStatic<AESCrypt> aes = Mockito.mockStatic(AESCrypt.class)) {
			// Answers the activity's own package name, so the licence check sees a matching
			// package.
			aes.when(() -> AESCrypt.registerJava(anyString(), anyString(), anyString(), anyInt())).thenReturn(activity.getPackageName());
			// 480 and 800 are the screen width and height handed to the constructor.
			return fresh(new ARmatcher(activity, "test-key", orientation, 480, 800, true));
		}
	}

	static ARtracker tracker(Activity activity, int orientation, int screenWidth, int screenHeight) {
		try (MockedStatic<AESCrypt> aes = Mockito.mockStatic(AESCrypt.class)) {
			aes.when(() -> AESCrypt.registerJava(anyString(), anyString(), anyString(), anyInt())).thenReturn(activity.getPackageName());
			return fresh(new ARtracker(activity, "test-key", orientation, screenWidth, screenHeight, true, true));
		}
	}

	/** The native engine is one per process: each test starts it empty, at the default quality. */
	private static <T extends ARmatcher> T fresh(T matcher) {
		// releaseResources clears images left behind by an earlier test.
		matcher.releaseResources();
		matcher.setImageQuality(80);
		return matcher;
	}

}
