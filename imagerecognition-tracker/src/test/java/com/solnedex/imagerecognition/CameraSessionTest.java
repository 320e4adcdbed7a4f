/*
 * Drives the camera side of ARmatcher under Robolectric. A started matcher holds a wake lock,
 * opens a shadow camera and adds a CameraSurface child to its camera view. Frames fed through the
 * camera's preview callback reach the recognition callback, which appends each result to the
 * results list. Private fields are reached by name through Frames.field, so renaming
 * advancedCamera or camera breaks these tests. A shadow accelerometer, registered before each
 * test, lets accelerate() stand in for device motion; EADMotion turns that motion into a moving
 * flag that holds frames back. The preview's buffer queue and the surface holder hand-off are
 * checked on the objects themselves.
 */
package com.solnedex.imagerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;

import com.solnedex.motion.EADMotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {

	private Activity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private final List<Integer> results = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Frames.activity();
		// The shadow of the activity's sensor manager is kept so tests can add, remove and fire
		// sensors on it.
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	/**
	 * Builds a portrait matcher through Sdk, wires its results into the list and starts the camera
	 * session, in that order.
	 */
	private ARmatcher started() {
		ARmatcher matcher = Sdk.matcher(activity, ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		matcher.setImageRecognitionCallback(results::add);
		matcher.start();
		return matcher;
	}

	private static CameraPreview preview(ARmatcher matcher) {
		return (CameraPreview) Frames.field(matcher, "advancedCamera");
	}

	private static ShadowCamera camera(ARmatcher matcher) {
		return shadowOf((Camera) Frames.field(preview(matcher), "camera"));
	}

	private void accelerate(float x) {
		// Sends one accelerometer reading with the given x and a constant 9.8 on z, so only x
		// differs between events; as the motion test shows, the change between successive x values
		// is what counts.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.8f }).build());
	}

	@Test
	public void cameraFramesReachRecognitionWhileStarted() {
		ARmatcher matcher = started();
		int w = matcher.camerawidth, h = matcher.cameraheight;
		int[] picture = Frames.picture(0, w, h);
		int id = matcher.addImage(Frames.bitmap(picture, w, h));
		ShadowCamera camera = camera(matcher);

		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(camera.isPreviewing());
		assertEquals(w, ((Camera) Frames.field(preview(matcher), "camera")).getParameters().getPreviewSize().width);
		assertTrue(matcher.getCameraViewInstance().getChildAt(0) instanceof CameraSurface);
		// Two frames are sent because the preview drops the first frame of each session, as the
		// buffer test below shows; the second yields the one result.
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		assertEquals(Arrays.asList(id), results);

		CameraPreview first = preview(matcher);
		// A second start() while running keeps the same preview and does not add another surface.
		matcher.start();
		assertSame(first, preview(matcher));
		assertEquals(1, matcher.getCameraViewInstance().getChildCount());

		// stop() releases the camera and the wake lock and removes the surface from the view.
		matcher.stop();
		assertTrue(camera.isReleased());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, matcher.getCameraViewInstance().getChildCount());
	}

	@Test
	public void theTrueViewSizeFollowsTheOrientation() {
		ARmatcher portrait = Sdk.matcher(activity, ARmatcher.SCREEN_ORIENTATION_PORTRAIT);
		ARmatcher landscape = Sdk.matcher(activity, ARmatcher.SCREEN_ORIENTATION_LANDSCAPE);
		// The camera size is wider than it is high; in portrait the visible view is that size
		// turned a quarter, so width and height swap, while landscape keeps them.
		assertTrue(portrait.camerawidth > portrait.cameraheight);
		assertEquals(portrait.cameraheight, portrait.getTrueCameraViewWidth());
		assertEquals(portrait.camerawidth, portrait.getTrueCameraViewHeight());
		assertEquals(landscape.camerawidth, landscape.getTrueCameraViewWidth());
		assertEquals(landscape.cameraheight, landscape.getTrueCameraViewHeight());
	}

	@Test
	public void framesAreHeldBackWhileTheDeviceMoves() {
		ARmatcher matcher = started();
		int w = matcher.camerawidth, h = matcher.cameraheight;
		int[] picture = Frames.picture(0, w, h);
		int id = matcher.addImage(Frames.bitmap(picture, w, h));
		ShadowCamera camera = camera(matcher);
		// This first frame is the one the preview drops, so it produces no result.
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));

		// x goes from 0 to 3, a change large enough to mark the device as moving, so the next
		// frame yields no result.
		accelerate(0);
		accelerate(3);
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		assertTrue(results.isEmpty());
		// A change of only 0.1 from 3 counts as still, so the next frame is recognised.
		accelerate(3.1f);
		camera.invokePreviewCallback(Frames.yuv(picture, w, h));
		assertEquals(Arrays.asList(id), results);
	}

	@Test
	public void motionFollowsItsThresholdAndPassesEventsOn() {
		List<Float> heard = new ArrayList<Float>();
		EADMotion motion = new EADMotion(activity, new android.hardware.SensorEventListener() {
			public void onSensorChanged(android.hardware.SensorEvent event) {
				heard.add(event.values[0]);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		});
		// With a threshold of 0.5, going from 1 to 1.4 is a change of 0.4 and stays still, while
		// 1.4 to 2 is a change of 0.6 and counts as moving.
		motion.setAccelerationThreshold(0.5f);
		motion.start();
		// Starting twice still registers a single listener.
		motion.start();
		assertEquals(1, sensors.getListeners().size());
		accelerate(1);
		accelerate(1.4f);
		assertFalse(motion.isDeviceMoving());
		accelerate(2);
		assertTrue(motion.isDeviceMoving());
		// stop() clears the moving flag and unregisters the listener; the wrapped listener has
		// been handed every reading, whether moving or not.
		motion.stop();
		assertFalse(motion.isDeviceMoving());
		assertFalse(sensors.hasListener(motion));
		assertEquals(Arrays.asList(1f, 1.4f, 2f), heard);

		// Without an accelerometer and with no wrapped listener, start() must not fail and the
		// device never counts as moving.
		sensors.removeSensor(accelerometer);
		EADMotion noSensor = new EADMotion(activity, null);
		noSensor.start();
		assertFalse(noSensor.isDeviceMoving());
	}

	/** Fills the oldest buffer that the camera was handed and has not yet filled, as a camera does. */
	private static byte[] frameIn(ShadowCamera camera, int[] filled) {
		// filled is a one-element array so the helper can advance the caller's count; the shadow
		// keeps added buffers in order, so the index picks the next unfilled one.
		byte[] buffer = camera.getAddedCallbackBuffers().get(filled[0]++);
		camera.invokePreviewCallback(buffer);
		return buffer;
	}

	@Test
	public void thePreviewDropsTheFirstFrameAndHandsOutTheBufferEachFrameCameIn() {
		ARmatcher matcher = started();
		int w = matcher.camerawidth, h = matcher.cameraheight;
		CameraPreview preview = preview(matcher);
		ShadowCamera camera = camera(matcher);
		int[] filled = { 0 };
		// The preview hands the camera two buffers up front, and after the first frame a third has
		// been added.
		assertEquals(2, camera.getAddedCallbackBuffers().size());
		assertNull(preview.getImageBuffer());

		frameIn(camera, filled);
		assertEquals(3, camera.getAddedCallbackBuffers().size());
		// The first frame of a session is dropped, so nothing is waiting.
		assertNull(preview.getImageBuffer());
		// getImageBuffer returns the very buffer the frame arrived in, once; a second call gives
		// null until another frame comes.
		assertSame(frameIn(camera, filled), preview.getImageBuffer());
		assertNull(preview.getImageBuffer());
		frameIn(camera, filled);
		// When two frames arrive before a read, the later one's buffer is handed out.
		assertSame(frameIn(camera, filled), preview.getImageBuffer());

		// A new session on the same preview starts its queue afresh and drops its first frame.
		preview.stop();
		preview.deinit();
		preview.init();
		preview.setParameters(w, h, 20, 1, ARmatcher.SCREEN_ORIENTATION_PORTRAIT, true);
		// The camera field is read again after init() and the count of filled buffers is reset,
		// since buffers are counted on that camera's shadow.
		camera = camera(matcher);
		filled[0] = 0;
		frameIn(camera, filled);
		assertNull(preview.getImageBuffer());
		assertSame(frameIn(camera, filled), preview.getImageBuffer());
	}

	@Test
	public void theSurfaceHandsItsHolderToTheCameraOnlyWhileItExists() {
		ARmatcher matcher = started();
		CameraSurface surface = (CameraSurface) matcher.getCameraViewInstance().getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Fires each registered holder callback by hand, as a surface coming into being would.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// Once the surface exists, its holder becomes the camera's preview display.
		assertSame(holder, camera(matcher).getPreviewDisplay());

		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		// After destruction the surface drops its reference to the camera preview.
		assertNull(surface.cameraPreview);
	}
}
