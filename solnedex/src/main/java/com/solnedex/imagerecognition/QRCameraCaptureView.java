package com.solnedex.imagerecognition;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * QRCodeMatcher's own camera view: previews while its surface exists and hands single preview
 * frames to a handler on request.
 */
class QRCameraCaptureView extends SurfaceView implements SurfaceHolder.Callback {

	private final static String TAG = "SOLNEDEX";
	private Camera camera = null;
	private RectHelper rectHelper;

	public QRCameraCaptureView(Context context, RectHelper helper) {
		super(context);
		rectHelper = helper;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening throws, camera stays null, and requestPreviewFrame then does nothing.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Failed to open the camera preview");
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// setScreenResolution takes the height first, the same order QRCodeMatcher uses.
		rectHelper.setScreenResolution(height, width);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Sends the next preview frame to the handler as a message: what, arg1 the width, arg2 the
	 * height and obj the frame bytes.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null) {
			// A one-shot callback delivers at most one frame, so the caller must ask again for
			// each frame. A new registration replaces one that has not fired yet.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera cam) {
					// The size is read when the frame arrives, so arg1 and arg2 match the preview
					// size in use.
					Camera.Size size = cam.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}
}
