package com.solnedex.imagerecognition;

import android.app.Activity;
import android.widget.FrameLayout;

import com.solnedex.motion.EADMotion;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * Builds this build's ARmatcher as an app does. Its licence check is native and refuses every key,
 * so the helper then puts the matcher into the state that its constructor leaves after a passed
 * check, doing what the constructor does there. The watermark download goes through a proxy on this
 * machine, closed unless a test starts one.
 */
final class Licensed {

	static ARmatcher matcher(Activity activity, ARmatcherCallBack callback, int orientation) throws Exception {
		// Points HTTP at a port that was bound and then closed, so downloads fail instead of
		// reaching the network.
		closedProxy();
		// The constructor refuses the key, and the fields below are then set as a passed check
		// would set them.
		ARmatcher matcher = new ARmatcher(activity, callback, "test-key", orientation, 480, 800);
		set(matcher, "c23tpr", true);
		set(matcher, "callback", callback);
		set(matcher, "parentLayout", new FrameLayout(activity));
		set(matcher, "screenheight", 800);
		set(matcher, "screenwidth", 480);
		// This runs after the screen size is set, because it reads and may swap it. It also runs
		// before QRCodeMatcher, which is built from the camera size it picks.
		call(matcher, "calculateCameraViewFrameSize");
		call(matcher, "InitWatermark");
		call(matcher, "addDelayedWaterMark");
		// Uses the same motion threshold and method as the constructor.
		EADMotion motion = new EADMotion(activity, null);
		motion.setAccelerationThreshold(0.2f);
		motion.setMethod(1);
		motion.start();
		set(matcher, "eadmotion", motion);
		set(matcher, "barCodeMatcher", new QRCodeMatcher(activity, false, (Integer) Frames.field(matcher, "camerawidth"),
				(Integer) Frames.field(matcher, "cameraheight"), "test-key"));
		return fresh(matcher);
	}

	/** The same for the constructor without a screen size, which leaves no camera layout or motion sensor. */
	static ARmatcher matcherWithoutScreen(Activity activity, ARmatcherCallBack callback) throws Exception {
		closedProxy();
		ARmatcher matcher = new ARmatcher(activity, callback, "test-key");
		set(matcher, "c23tpr", true);
		set(matcher, "callback", callback);
		set(matcher, "barCodeMatcher", new QRCodeMatcher(activity, false, 0, 0, "test-key"));
		call(matcher, "InitWatermark");
		call(matcher, "addDelayedWaterMark");
		return fresh(matcher);
	}

	private static void closedProxy() throws Exception {
		// Port 0 lets the system choose a free port, and closing the socket leaves nothing
		// listening on it.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	private static ARmatcher fresh(ARmatcher matcher) {
		// -1 marks an empty median filter slot, as the constructor sets after a passed check.
		Arrays.fill((int[]) Frames.field(matcher, "filterBuff"), -1);
		// The native engine is one per process: each test starts it empty, at the default quality.
		matcher.releaseResources();
		matcher.setImageQuality(80);
		return matcher;
	}

	private static void set(Object owner, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on the runtime class itself, not inherited
		// ones.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	private static void call(Object owner, String name) throws Exception {
		// Only no-argument methods can be called this way.
		Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(owner);
	}
}
