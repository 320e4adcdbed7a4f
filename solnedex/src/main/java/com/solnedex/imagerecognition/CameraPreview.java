/*
 * Drives the device camera through the legacy android.hardware.Camera API and passes its preview
 * frames to an ARmatcher. The expected call order is init() to open the camera, setSurfaceHolder
 * and setPreviewDisplay for the display, setParameters to configure the camera and allocate
 * buffers, then start(); stop() and deinit() tear it down. Frames are filled into a pool of four
 * byte buffers, each marked free, in-queue, ready or locked. An index queue records which buffer
 * the camera should fill next. onPreviewFrame and getImageBuffer share this state and are both
 * synchronized.
 */
package com.solnedex.imagerecognition;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

public class CameraPreview implements Camera.PreviewCallback, Camera.AutoFocusCallback
{
    /**
     * Values accepted for the rotation argument of setParameters: 0 maps to a 90-degree display
     * orientation and 1 to 0 degrees, and any other value leaves the orientation untouched.
     */
    private static int SCREEN_ORIENTATION_PORTRAIT = 0;
    private static int SCREEN_ORIENTATION_LANDSCAPE = 1;

    public CameraPreview(Activity nActivity,
                         ARmatcher matcher, int width, int height)
    {
        recognizer = matcher;

        camWidth = width;
        camHeight = height;

        // -1 marks values not yet set; setParameters fills them before any buffer size is
        // computed.
        previewWidth = -1;
        previewHeight = -1;
        previewFramerate = -1;
        previewFormat = -1;

        Rotation = SCREEN_ORIENTATION_PORTRAIT;
        doAutofocus = false;

        // -1 means no buffer is ready, locked or was previously ready.
        bufferReadyIndex = bufferReadyIndexPrev = bufferLockedIndex = _BUFFERINDEX_INVALID_;
        previewBufferIndexQueue = new Vector<Integer>();

        activity = nActivity;
        surfaceHolder = null;


        // The returned flag is not kept, so the permission check only writes a log entry; the
        // camera is not opened here.
        checkPermission();
    }

    /**
     * Returns true only when the CAMERA permission is granted to this package; a null activity or
     * PackageManager, a denied permission and a query that throws all give false.
     */
    private boolean checkPermission()
    {
        if (activity == null) return false;
        PackageManager pm = activity.getPackageManager();
        if (pm != null)
        {
            try
            {
                int result = pm.checkPermission(Manifest.permission.CAMERA,
                                                activity.getPackageName());
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    Log.e(LOGTAG,
                          "Connection to camera service failed, camera permission in manifest file may be missing");
                    return false;
                } else
                {
                    return true;
                }
            }
            catch (Exception ex)
            {
                Log.w(LOGTAG, "Failed to query camera permission");
                return false;
            }
        } else
            return false;
    }


    public void setSurfaceHolder(SurfaceHolder nSurfaceHolder)
    {
        surfaceHolder = nSurfaceHolder;
    }

    /**
     * Has an effect only after init() has opened the camera; the holder is whatever
     * setSurfaceHolder last stored, normally from CameraSurface.surfaceCreated.
     */
    public void setPreviewDisplay()
    {
        try
        {
            if (camera != null)
                camera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException e)
        {
            Log.e(LOGTAG,
                  "Failed to set preview display for Camera");
        }
    }

    public int getWidth()
    {
        // Reports the size passed to setParameters; the size the camera is told to use comes from
        // the constructor's width and height instead.
        return previewWidth;
    }

    public int getHeight()
    {
        return previewHeight;
    }

    public boolean init()
    {
        try
        {
            // Camera.open() without an id opens the first back-facing camera and returns null when
            // there is none, so both a thrown exception and a null result lead to false.
            camera = android.hardware.Camera.open();

        }
        catch (Exception ex)
        {
            Log.e(LOGTAG,
                  "Connection to camera service failed, camera may be used by another process or camera permission in manifest file may be missing");
        }

        if (camera != null)
        {

            return true;
        } else
            return false;
    }


    /**
     * Besides releasing the camera, this drops the buffer pool and the holder, so after another
     * init() setSurfaceHolder, setPreviewDisplay and setParameters must run again before frames
     * can flow.
     */
    public boolean deinit()
    {
        if (camera == null)
            return false;

        try
        {
            camera.release();
        }
        catch (Exception ex)
        {
            Log.e(LOGTAG, "Error occurred while releasing camera");
        }
        camera = null;

        previewBuffer = null;
        previewBufferState = null;
        surfaceHolder = null;
        System.gc();

        return true;
    }

    public boolean start()
    {
        if (camera != null)
        {
            try
            {
                // The display orientation is set again on each start.
                if (Rotation == SCREEN_ORIENTATION_PORTRAIT)
                    camera.setDisplayOrientation(90);
                else if (Rotation == SCREEN_ORIENTATION_LANDSCAPE)
                    camera.setDisplayOrientation(0);
                camera.startPreview();
            }
            catch (Exception ex)
            {
                Log.e(LOGTAG, "Failed to start camera preview");
                return false;
            }
        } else
            return false;
        return true;
    }


    public boolean stop()
    {
        if (camera != null)
        {
            try
            {
                camera.stopPreview();
            }
            catch (Exception ex)
            {
                Log.e(LOGTAG,
                      "Failed to stop camera preview");
                return false;
            }
        } else
            return false;
        return true;
    }


    /**
     * Stores the values and applies them at once. The result of applyParameters is discarded, so
     * if no camera is open yet the values are only stored and no buffers exist until this is
     * called again after init().
     */
    public void setParameters(int nPreviewWidth, int nPreviewHeight,
                              int nPreviewFramerate, int nPreviewFormat, int rotation,
                              boolean nDoAutofocus)
    {
        previewWidth = nPreviewWidth;
        previewHeight = nPreviewHeight;
        previewFramerate = nPreviewFramerate;
        previewFormat = nPreviewFormat;
        doAutofocus = nDoAutofocus;
        Rotation = rotation;
        applyParameters();
    }


    private boolean applyParameters()
    {

        if (camera == null)
            return false;

        Camera.Parameters camParams;
        try
        {
            camParams = camera.getParameters();
        }
        catch (Exception ex)
        {
            Log.e(LOGTAG, "Unable to get camera parameters");
            return false;
        }

        // Supported sizes and focus modes are only logged; nothing here checks that camWidth by
        // camHeight is among them.
        List<Camera.Size> mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        for (int i = 0; i < mSupportedPreviewSizes.size(); i++)
        {
            DebugLogger.PrintLogI("check  w: " + mSupportedPreviewSizes.get(i).width + "   h: " + mSupportedPreviewSizes.get(i).height);
        }
        DebugLogger.PrintLogI("check  current w: " + camera.getParameters().getPreviewSize().width + "  current h: " + camera.getParameters().getPreviewSize().height);
        // The camera's preview size comes from the constructor's width and height, while the
        // buffer size below uses previewWidth and previewHeight from setParameters.
        camParams.setPreviewSize(camWidth, camHeight);

        List<String> FocusModes = camParams.getSupportedFocusModes();
        for (int i = 0; i < FocusModes.size(); i++)
        {
            DebugLogger.PrintLogI("!!!!!!!!!!!!!!!!!!!!!!!!    FOCUS MODE: " + FocusModes.get(i));
        }


        if (Rotation == SCREEN_ORIENTATION_PORTRAIT)
        {
            // Camera.setDisplayOrientation is invoked by reflection; Parameters.setRotation is
            // used only if that invocation fails.
            if (!setDisplayOrientation(90))
                camParams.setRotation(90);
        } else if (Rotation == SCREEN_ORIENTATION_LANDSCAPE)
        {
            if (!setDisplayOrientation(0))
                camParams.setRotation(0);
        }


        // Auto focus mode only focuses when a focus pass is triggered, here through
        // startAutofocisInTouch; otherwise focus is fixed at infinity.
        if (doAutofocus)
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        else
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);


        try
        {
            // If the camera rejects the parameters, the method returns before buffers are
            // allocated and before the preview callback is installed.
            camera.setParameters(camParams);
        }
        catch (Exception ex)
        {
            Log.e(LOGTAG, "Camera rejected the preview parameters; no frames will arrive");
            return false;
        }


        PixelFormat pixFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(previewFormat, pixFormat);
        int bpp = pixFormat.bitsPerPixel;
        // Bytes per frame are width times height times bits per pixel, divided by 8; for example
        // 640 by 480 at 12 bits per pixel gives 640*480*12/8 = 460800 bytes.
        int bufferSize = (previewWidth * previewHeight * bpp / 8);

        previewBuffer = new byte[NUM_BUFFERS][];
        previewBufferState = new int[NUM_BUFFERS];

        // All four buffers start free; the two handed to the camera are marked in-queue just
        // below.
        for (int i = 0; i < NUM_BUFFERS; i++)
        {
            previewBuffer[i] = new byte[bufferSize];
            previewBufferState[i] = BUFFERSTATE_FREE;
        }

        // Two buffers are handed to the camera up front; the rest rotate in as frames arrive
        initCameraCallback();
        // initCameraCallback must run first, because _addCallbackBuffer invokes the Method that it
        // looks up.
        _addCallbackBuffer(previewBuffer[0]);
        _addCallbackBuffer(previewBuffer[1]);
        // The index queue mirrors the order the buffers were handed to the camera, which is the
        // order frames are expected to come back. Indices of an earlier parameter set are dropped,
        // and the first frame of this one is dropped again.
        previewBufferIndexQueue.clear();
        // Resetting these indices keeps an index left over from an earlier parameter set from
        // being freed or returned against the newly allocated arrays.
        bufferReadyIndex = bufferReadyIndexPrev = bufferLockedIndex = _BUFFERINDEX_INVALID_;
        first = true;
        previewBufferIndexQueue.add(0);
        previewBufferIndexQueue.add(1);

        // Marking the two queued buffers keeps getFirstBufferIndexWithState from picking them as
        // free in onPreviewFrame.
        previewBufferState[0] = BUFFERSTATE_IN_QUEUE;
        previewBufferState[1] = BUFFERSTATE_IN_QUEUE;

        // The callback is installed only after the buffers are queued and the index queue is in
        // order, so the first frame finds a consistent state.
        _setPreviewCallbackWithBuffer(this);

        System.gc();
        return true;
    }


    /**
     * Returns true only when the method is found by reflection and the call on the current camera
     * does not throw.
     */
    private boolean setDisplayOrientation(int angle)
    {
        Method _setDisplayOrientationFunc = null;
        boolean result = false;
        try
        {
            Class<?> camClass = Class.forName("android.hardware.Camera");
            _setDisplayOrientationFunc = camClass.getMethod(
                    "setDisplayOrientation", new Class[] { int.class });
            result = true;
        }
        catch (Exception e)
        {
            result = false;
        }

        if (result)
        {
            try
            {
                _setDisplayOrientationFunc.invoke(camera, new Object[] { angle });
            }
            catch (Exception e)
            {
                result = false;
            }
        }
        return result;
    }


    /**
     * Caches the addCallbackBuffer Method and a reusable one-slot argument array; a failed lookup
     * leaves both unset.
     */
    private void initCameraCallback()
    {
        try
        {
            Class<?> camClass = Class.forName("android.hardware.Camera");
            _addCallbackBufferFunc = camClass.getMethod("addCallbackBuffer",
                                                        new Class[] { new byte[1].getClass() });
            _addCallbackBufferArgs = new Object[1];

        }
        catch (Exception ex)
        {
            ;
        }
    }

    /**
     * Reuses the cached argument array for each call; any invocation error is swallowed, so a
     * buffer that fails to queue is not reported.
     */
    private void _addCallbackBuffer(byte[] nBuffer)
    {
        _addCallbackBufferArgs[0] = nBuffer;

        try
        {
            _addCallbackBufferFunc.invoke(camera, _addCallbackBufferArgs);
        }
        catch (Exception ex)
        {
            ;
        }
    }


    /**
     * Installs the callback through the first public Camera method named
     * setPreviewCallbackWithBuffer; if none is found or the call throws, no callback is installed
     * and nothing is reported.
     */
    private void _setPreviewCallbackWithBuffer(Camera.PreviewCallback nPreviewCB)
    {

        try
        {
            Class<?> camClass = Class.forName("android.hardware.Camera");
            Method spcwb = null;

            Method[] m = camClass.getMethods();
            for (int i = 0; i < m.length; i++)
            {
                if (m[i].getName().compareTo("setPreviewCallbackWithBuffer") == 0)
                {
                    spcwb = m[i];
                    break;
                }
            }

            if (spcwb != null)
            {
                Object[] arglist = new Object[1];
                arglist[0] = nPreviewCB;
                spcwb.invoke(camera, arglist);
            }
        }
        catch (Exception e)
        {
            ;
        }
    }


    /**
     * Scans from index 0, so the lowest matching index wins; returns -1 when no buffer has the
     * state.
     */
    private int getFirstBufferIndexWithState(int nBufferState)
    {
        for (int i = 0; i < NUM_BUFFERS; i++)
            if (previewBufferState[i] == nBufferState)
            {
                return i;
            }
        return _BUFFERINDEX_INVALID_;
    }

    private boolean first = true;

    @Override
    public synchronized void onPreviewFrame(byte[] nCapturedBuffer, Camera nCam)

    {
        // The very first delivered frame is dropped; its buffer goes back to the camera and its
        // index to the end of the queue.
        if (first)
        {
            first = false;
            // After applyParameters the queue is [0,1]; dropping the first frame turns it into
            // [1,0], with buffer 0 still in-queue.
            int droppedIndex = previewBufferIndexQueue.remove(0);
            _addCallbackBuffer(previewBuffer[droppedIndex]);
            previewBufferIndexQueue.add(droppedIndex);
            return;
        }

        // The previously ready buffer is remembered so it can be freed once a newer one is ready.
        // getImageBuffer sets bufferReadyIndex to -1 when it locks a buffer, so a locked buffer
        // never reaches this slot and is not freed here.
        bufferReadyIndexPrev = bufferReadyIndex;
        try
        {
            // firstElement throws on an empty queue; the frame is then ignored and no buffer is
            // handed back to the camera.
            bufferReadyIndex = previewBufferIndexQueue.firstElement();
            previewBufferIndexQueue.removeElementAt(0);
        }
        catch (Exception ex)
        {
            bufferReadyIndex = _BUFFERINDEX_INVALID_;
        }

        if (bufferReadyIndex == _BUFFERINDEX_INVALID_)
            return;
        try
        {
            // Example from queue [1,0] with states in-queue, in-queue, free, free: the next frame
            // makes buffer 1 ready and queues buffer 2, giving [0,2]; the frame after that frees
            // 1, makes 0 ready and queues 1, giving [2,1].
            if (bufferReadyIndexPrev != _BUFFERINDEX_INVALID_)
                previewBufferState[bufferReadyIndexPrev] = BUFFERSTATE_FREE;

            previewBufferState[bufferReadyIndex] = BUFFERSTATE_READY;

            int availBufferIndex;

            availBufferIndex = getFirstBufferIndexWithState(BUFFERSTATE_FREE);
            if (availBufferIndex >= 0)
            {
                previewBufferState[availBufferIndex] = BUFFERSTATE_IN_QUEUE;
                _addCallbackBuffer(previewBuffer[availBufferIndex]);
                previewBufferIndexQueue.add(availBufferIndex);
            } else
            {
                // When no buffer is free (one ready, one locked, two in-queue), the lowest
                // in-queue buffer is handed to the camera again without a new queue entry.
                availBufferIndex = getFirstBufferIndexWithState(BUFFERSTATE_IN_QUEUE);
                if (availBufferIndex >= 0)
                    _addCallbackBuffer(previewBuffer[availBufferIndex]);
            }
            // The matcher gets the array the camera delivered, described by camWidth and
            // camHeight; any exception from it or from the steps above is swallowed.
            recognizer.processFrame(nCapturedBuffer, camWidth, camHeight);

        }
        catch (Exception ex)
        {
            ;
        }
    }


    private native void newFrameAvailable();


    /**
     * Hands out the newest ready buffer at most once. It becomes locked, the previously locked one
     * becomes free, and the ready index is cleared, so a second call before the next frame returns
     * null. The returned array stays locked until the next successful call.
     */
    public synchronized byte[] getImageBuffer()
    {
        if (bufferReadyIndex == _BUFFERINDEX_INVALID_)
            return null;

        if (bufferLockedIndex != _BUFFERINDEX_INVALID_)
            previewBufferState[bufferLockedIndex] = BUFFERSTATE_FREE;
        previewBufferState[bufferReadyIndex] = BUFFERSTATE_LOCKED;

        bufferLockedIndex = bufferReadyIndex;
        bufferReadyIndex = _BUFFERINDEX_INVALID_;

        return previewBuffer[bufferLockedIndex];
    }

    private final static int BUFFERSTATE_FREE = 0;
    private final static int BUFFERSTATE_IN_QUEUE = 1;
    private final static int BUFFERSTATE_READY = 2;
    private final static int BUFFERSTATE_LOCKED = 3;

    /**
     * Four buffers cover two queued with the camera plus one ready and one locked at the same
     * time.
     */
    private final static int NUM_BUFFERS = 4;

    private final static String LOGTAG = "SOLNEDEX";

    private final static int _BUFFERINDEX_INVALID_ = -1;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Activity activity;

    private int previewWidth;
    private int previewHeight;
    private int previewFramerate;
    private int previewFormat;
    private int Rotation;
    private boolean doAutofocus;

    private byte[][] previewBuffer;
    private int[] previewBufferState;

    /**
     * Indices of the buffers handed to the camera, in the order their frames are expected back;
     * onPreviewFrame takes from the front and appends at the end.
     */
    Vector<Integer> previewBufferIndexQueue;
    private int bufferReadyIndex;
    private int bufferLockedIndex;
    private int bufferReadyIndexPrev;

    private Method _addCallbackBufferFunc;
    private Object[] _addCallbackBufferArgs;

    public void onAutoFocus(boolean success, Camera camera)
    {
    }


    /**
     * Starts one focus pass with onAutoFocus as the completion callback, whose result is ignored;
     * the camera must already be open.
     */
    public void startAutofocisInTouch()
    {
        camera.autoFocus(this);
    }

    private ARmatcher recognizer = null;
    /**
     * Set once by the constructor; used as the camera preview size and as the frame size passed to
     * the matcher.
     */
    int camWidth = 0;
    int camHeight = 0;

}
