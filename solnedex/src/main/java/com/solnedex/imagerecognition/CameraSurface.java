/*
 * Gives a CameraPreview the surface to draw the camera preview into, through SurfaceHolder
 * callbacks registered on this view's own holder.
 */
package com.solnedex.imagerecognition;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurface extends SurfaceView implements
		SurfaceHolder.Callback
{
	CameraPreview cameraPreview;

	public CameraSurface(Context context, CameraPreview nCameraPreview)
	{
		super(context);
		cameraPreview = nCameraPreview;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Camera preview surfaces needed the push-buffer type on older Android versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setZOrderMediaOverlay(true);
	}

	/**
	 * Stores the holder first, since setPreviewDisplay reads it; the display is attached only if
	 * the camera is already open.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			if (cameraPreview != null)
			{
				cameraPreview.setSurfaceHolder(holder);
				cameraPreview.setPreviewDisplay();
			}
		}
		catch (Exception e)
		{
			Log.e("SOLNEDEX", "Failed to set preview display for Camera");
		}
	}


	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{

	}


	public void surfaceDestroyed(SurfaceHolder holder)
	{
		destroyDrawingCache();
		// Only this view's reference is dropped, so a later surfaceCreated does nothing; the
		// preview is not stopped here.
		cameraPreview = null;
		System.gc();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
}
