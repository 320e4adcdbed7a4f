/*
 * Boots the example activity with AESCrypt.registerJava mocked, then reaches the tracker and its
 * shadow camera by field name and feeds it preview frames, printing markers between them; it
 * asserts nothing.
 */
package com.solnedex.imagerecognition;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.solnedex.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Runs the example app under Robolectric, behind the licence check as the tests begin, and shows
 * its camera a frame with its picture and then one with a QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Activity app;
		// The mock lives only for the try block, which covers the activity setup where the licence
		// is checked; it answers the package name the example runs under.
		try (MockedStatic<AESCrypt> aes = Mockito.mockStatic(AESCrypt.class)) {
			aes.when(() -> AESCrypt.registerJava(anyString(), anyString(), anyString(), anyInt())).thenReturn("com.solnedex");
			app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		}
		ARtracker tracker = (ARtracker) Frames.field(app, "tracker");
		int w = tracker.camerawidth, h = tracker.cameraheight;
		ShadowCamera camera = shadowOf((Camera) Frames.field(Frames.field(tracker, "advancedCamera"), "camera"));

		Bitmap picture = BitmapFactory.decodeResource(app.getResources(), android.R.drawable.ic_menu_camera);
		int[] frame = new int[w * h];
		// The stock camera icon is scaled to the camera's size and read into ARGB pixels for
		// Frames.yuv.
		Bitmap.createScaledBitmap(picture, w, h, true).getPixels(frame, 0, w, 0, 0, w, h);
		camera.invokePreviewCallback(Frames.yuv(frame, w, h));
		System.out.println("-- the camera sees the picture");
		// The identical second frame is sent because the first frame of a session is dropped.
		camera.invokePreviewCallback(Frames.yuv(frame, w, h));

		java.util.Arrays.fill(frame, 0xffffffff);
		System.out.println("-- the camera sees a QR code");
		camera.invokePreviewCallback(Frames.yuv(Frames.withCode(frame, w, "hello from the example", 40, 20, 200), w, h));
	}
}
