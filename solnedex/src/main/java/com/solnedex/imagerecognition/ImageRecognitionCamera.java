package com.solnedex.imagerecognition;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

/**
 * Camera view of a matcher: opens the camera with it, previews while its surface exists, feeds every
 * preview frame to the matcher and releases the camera when the surface is destroyed.
 */
public class ImageRecognitionCamera extends CameraSurface {

	private CameraPreview preview;

	public ImageRecognitionCamera(Context context, int orientationMode, int width, int height, ARmatcher matcher) {
		// The context must be an Activity, or this cast throws.
		this(context, new CameraPreview((Activity) context, matcher, width, height), orientationMode, width, height);
	}

	private ImageRecognitionCamera(Context context, CameraPreview cameraPreview, int orientationMode, int width, int height) {
		super(context, cameraPreview);
		preview = cameraPreview;
		preview.init();
		preview.setParameters(width, height, 20, PixelFormat.YCbCr_420_SP, orientationMode, true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// super hands over the holder first, so start() runs with the preview display already set.
		super.surfaceCreated(holder);
		preview.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is stopped and deinitialised before super drops its preview reference.
		preview.stop();
		preview.deinit();
		super.surfaceDestroyed(holder);
	}
}
