/*
 * Stand-in for the native libEADInterface, which cannot be had: tells ARmatcher whether the build
 * has ARM NEON, so that it loads libEADMatchingNeon rather than libEADMatching.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_solnedex_imagerecognition_ARmatcher_isNeonDevice(JNIEnv *env, jclass cls)
{
#ifdef __ARM_NEON
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}
