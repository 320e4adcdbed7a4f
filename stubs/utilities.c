/*
 * Stand-in for the native libEADUtilities, which holds imagerecognition-matcher's licence check
 * and cannot be had. It always refuses: registerJava returns "", so no key passes the check.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_solnedex_imagerecognition_ARmatcher_registerJava(JNIEnv *env, jobject self,
	jstring apiKey, jstring libName, jstring productName, jint version)
{
	return (*env)->NewStringUTF(env, "");
}
