/*
 * Stand-in for the native libEADEngine, the OpenGL renderer of the overlay layer, which cannot be
 * had. It draws nothing and keeps only the state its callers rely on: texture names, handed out
 * like GL's (the lowest free name, a deleted one reused) for PNG data only, and the bound texture.
 */
#include <jni.h>
#include <string.h>

#define MAX_TEXTURES 256
#define E_(name) Java_com_solnedex_imagerecognition_EngineJNILib_##name

static unsigned char live[MAX_TEXTURES];
static int bound = -1;

JNIEXPORT void JNICALL E_(init)(JNIEnv *env, jclass cls, jint width, jint height)
{
}

JNIEXPORT void JNICALL E_(initAPK)(JNIEnv *env, jclass cls, jstring path)
{
}

JNIEXPORT void JNICALL E_(step)(JNIEnv *env, jclass cls, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3,
				jfloat y3, jfloat x4, jfloat y4, jboolean drawRectangle)
{
}

JNIEXPORT void JNICALL E_(setTextureToOpenGL)(JNIEnv *env, jclass cls, jint texture)
{
	bound = texture >= 0 && texture < MAX_TEXTURES && live[texture] ? texture : -1;
}

JNIEXPORT void JNICALL E_(releaseGLresources)(JNIEnv *env, jclass cls)
{
	memset(live, 0, sizeof live);
	bound = -1;
}

JNIEXPORT jint JNICALL E_(loadGLTextureFromData)(JNIEnv *env, jclass cls, jbyteArray data, jint format,
						 jstring id, jstring assetPath)
{
	static const jbyte png[8] = { (jbyte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
	jbyte head[8];
	if (data == NULL || (*env)->GetArrayLength(env, data) < 8)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, 8, head);
	if (memcmp(head, png, 8) != 0)
		return -1;
	for (int t = 1; t < MAX_TEXTURES; t++)
		if (!live[t]) {
			live[t] = 1;
			return t;
		}
	return -1;
}

JNIEXPORT jint JNICALL E_(deleteGLtexture)(JNIEnv *env, jclass cls, jint texture)
{
	if (texture <= 0 || texture >= MAX_TEXTURES || !live[texture])
		return 0;
	live[texture] = 0;
	if (bound == texture)
		bound = -1;
	return 1;
}
