/*
 * Static bindings to native functions in the EADEngine library: setup with a width and height, a
 * per-step update taking accelerometer readings, four rotation quaternion values, a zoom and a
 * flag, and GL texture handling.
 */
package com.solnedex.imagerecognition;

final class EngineJNILib {

    public static native void init(int width, int height);
    public static native void step(float accelerometerX, float accelerometerY, float accelerometerZ,

                                   float RotationQuat1, float RotationQuat2, float RotationQuat3, float RotationQuat4, float Zoom, boolean isRotated);

    public static native void initAPK(String path);
    public static native void setTextureToOpenGL(int text);
    public static native void releaseGLresources();
    public static native int loadGLTextureFromData (byte[] dataBuffer, int format,String ID, String AssetPath);
    public static native int deleteGLtexture (int textID);



    static {
        // Runs once at class initialisation; a library that cannot be loaded makes loadLibrary
        // throw UnsatisfiedLinkError.
        System.loadLibrary("EADEngine");
    }
}
