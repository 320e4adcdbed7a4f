/*
 * Stand-in for the native EAD matching engine (libEADMatching / libEADMatchingNeon), which cannot be
 * had. Not the real engine: it reduces each image and each frame to a 16x16 grey descriptor (area
 * means, zero mean, unit norm) and reports the stored image with the best normalised correlation
 * when it reaches the threshold that setQuality sets. Built once per SDK build: EAD_MATCHER_BUILD
 * gives imagerecognition-matcher's int results and x, y, width, height crops; otherwise
 * imagerecognition-tracker's {detect, compute, match, id, 0} results, x, y, width-1, height-1
 * crops, the image-data (PGM) set and ARtracker's tracker.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CELLS 16
#define DESC (CELLS * CELLS)

enum { KIND_Y = 0, KIND_ARGB = 1 };

typedef struct { int id; float d[DESC]; } entry;
typedef struct { entry *items; int count; int cap; } imageset;

static imageset SF, FN; /* images added from pixels; image-data files */
static float threshold = 0.8f;

static float lum(const void *data, int kind, int stride, int x, int y)
{
	if (kind == KIND_Y)
		return ((const unsigned char *)data)[y * stride + x];
	unsigned int p = ((const unsigned int *)data)[y * stride + x];
	return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000.0f;
}

/* Descriptor of the w x h region at x0, y0; 0 when the region is empty. */
static int describe(const void *data, int kind, int stride, int x0, int y0, int w, int h, float *out)
{
	if (w <= 0 || h <= 0)
		return 0;
	float mean = 0, norm = 0;
	for (int j = 0; j < CELLS; j++)
		for (int i = 0; i < CELLS; i++) {
			int xa = i * w / CELLS, xb = (i + 1) * w / CELLS;
			int ya = j * h / CELLS, yb = (j + 1) * h / CELLS;
			if (xb <= xa) xb = xa + 1;
			if (yb <= ya) yb = ya + 1;
			float sum = 0;
			for (int y = ya; y < yb; y++)
				for (int x = xa; x < xb; x++)
					sum += lum(data, kind, stride, x0 + x, y0 + y);
			out[j * CELLS + i] = sum / ((xb - xa) * (yb - ya));
			mean += out[j * CELLS + i];
		}
	mean /= DESC;
	for (int k = 0; k < DESC; k++) {
		out[k] -= mean;
		norm += out[k] * out[k];
	}
	norm = sqrtf(norm);
	for (int k = 0; k < DESC; k++)
		out[k] = norm > 0 ? out[k] / norm : 0;
	return 1;
}

static void add(imageset *set, int id, const float *d)
{
	if (set->count == set->cap) {
		set->cap = set->cap ? set->cap * 2 : 8;
		set->items = realloc(set->items, set->cap * sizeof(entry));
	}
	set->items[set->count].id = id;
	memcpy(set->items[set->count].d, d, sizeof(float) * DESC);
	set->count++;
}

static int removeId(imageset *set, int id)
{
	int found = 0;
	for (int i = 0; i < set->count; i++)
		if (set->items[i].id == id) {
			set->items[i--] = set->items[--set->count];
			found = 1;
		}
	return found;
}

static int best(const imageset *set, const float *d)
{
	int id = -1;
	float top = -2;
	for (int i = 0; i < set->count; i++) {
		float c = 0;
		for (int k = 0; k < DESC; k++)
			c += set->items[i].d[k] * d[k];
		if (c > top) {
			top = c;
			id = set->items[i].id;
		}
	}
	return top >= threshold ? id : -1;
}

static long micros(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000L + t.tv_nsec / 1000;
}

/* Cuts the region x, y, w, h down to the part that lies in an fw x fh frame. */
static void clip(int fw, int fh, int *x, int *y, int *w, int *h)
{
	if (*x < 0) { *w += *x; *x = 0; }
	if (*y < 0) { *h += *y; *y = 0; }
	if (*x + *w > fw) *w = fw - *x;
	if (*y + *h > fh) *h = fh - *y;
}

/* Matches the region x, y, w, h of a frame against a set; times[3] are the phases' microseconds. */
static int matchRegion(JNIEnv *env, jarray frame, int kind, int fw, int fh, int x, int y, int w, int h,
		       const imageset *set, long *times)
{
	long t0 = micros();
	jsize len = (*env)->GetArrayLength(env, frame);
	clip(fw, fh, &x, &y, &w, &h);
	int ok = fw > 0 && fh > 0 && len >= (jsize)fw * fh && w > 0 && h > 0;
	long t1 = micros();
	float d[DESC];
	int id = -1;
	if (ok) {
		void *data = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
		describe(data, kind, fw, x, y, w, h, d);
		(*env)->ReleasePrimitiveArrayCritical(env, frame, data, JNI_ABORT);
	}
	long t2 = micros();
	if (ok)
		id = best(set, d);
	if (times) {
		times[0] = t1 - t0;
		times[1] = t2 - t1;
		times[2] = micros() - t2;
	}
	return id;
}

#define FN_(name) Java_com_solnedex_imagerecognition_ARmatcher_##name
#define TR_(name) Java_com_solnedex_imagerecognition_ARtracker_##name

JNIEXPORT jboolean JNICALL FN_(addImageCore)(JNIEnv *env, jobject self, jintArray pixels, jint w, jint h, jint id)
{
	if (pixels == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pixels) < w * h)
		return JNI_FALSE;
	float d[DESC];
	jint *data = (*env)->GetIntArrayElements(env, pixels, NULL);
	describe(data, KIND_ARGB, w, 0, 0, w, h, d);
	(*env)->ReleaseIntArrayElements(env, pixels, data, JNI_ABORT);
	add(&SF, id, d);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN_(removeImageCore)(JNIEnv *env, jobject self, jint id)
{
	int inSF = removeId(&SF, id);
	int inFN = removeId(&FN, id);
	return inSF || inFN;
}

JNIEXPORT void JNICALL FN_(emptyImagesCore)(JNIEnv *env, jobject self)
{
	SF.count = 0;
	FN.count = 0;
}

JNIEXPORT jint JNICALL FN_(setQuality)(JNIEnv *env, jobject self, jint quality)
{
	if (quality < 0) quality = 0;
	if (quality > 100) quality = 100;
	threshold = quality / 100.0f;
	return quality;
}

JNIEXPORT jboolean JNICALL FN_(validLib)(JNIEnv *env, jobject self, jstring k, jstring k1)
{
	return JNI_FALSE; /* no licence is ever valid for the stand-in */
}

#ifdef EAD_MATCHER_BUILD

JNIEXPORT jint JNICALL FN_(processYUVFrameCore)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h)
{
	return matchRegion(env, data, KIND_Y, w, h, 0, 0, w, h, &SF, NULL);
}

JNIEXPORT jint JNICALL FN_(processRGBFrameCore)(JNIEnv *env, jobject self, jintArray data, jint w, jint h)
{
	return matchRegion(env, data, KIND_ARGB, w, h, 0, 0, w, h, &SF, NULL);
}

JNIEXPORT jint JNICALL FN_(processYUVCropFrameCore)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h,
						  jint x, jint y, jint cw, jint ch)
{
	return matchRegion(env, data, KIND_Y, w, h, x, y, cw, ch, &SF, NULL);
}

JNIEXPORT jint JNICALL FN_(processRGBCropFrameCore)(JNIEnv *env, jobject self, jintArray data, jint w, jint h,
						  jint x, jint y, jint cw, jint ch)
{
	return matchRegion(env, data, KIND_ARGB, w, h, x, y, cw, ch, &SF, NULL);
}

#else

static jintArray result(JNIEnv *env, const long *times, int id)
{
	jint r[5] = { (jint)times[0], (jint)times[1], (jint)times[2], id, 0 };
	jintArray out = (*env)->NewIntArray(env, 5);
	(*env)->SetIntArrayRegion(env, out, 0, 5, r);
	return out;
}

JNIEXPORT jintArray JNICALL FN_(processYUVFrameCore)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h)
{
	long t[3];
	int id = matchRegion(env, data, KIND_Y, w, h, 0, 0, w, h, &SF, t);
	return result(env, t, id);
}

JNIEXPORT jintArray JNICALL FN_(processRGBFrameCore)(JNIEnv *env, jobject self, jintArray data, jint w, jint h)
{
	long t[3];
	int id = matchRegion(env, data, KIND_ARGB, w, h, 0, 0, w, h, &SF, t);
	return result(env, t, id);
}

/* The tracker build's crops come as x, y, width-1, height-1. */
JNIEXPORT jintArray JNICALL FN_(processYUVCropFrameCore)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h,
							jint x, jint y, jint cw1, jint ch1)
{
	long t[3];
	int id = matchRegion(env, data, KIND_Y, w, h, x, y, cw1 + 1, ch1 + 1, &SF, t);
	return result(env, t, id);
}

JNIEXPORT jintArray JNICALL FN_(processRGBCropFrameCore)(JNIEnv *env, jobject self, jintArray data, jint w, jint h,
							jint x, jint y, jint cw1, jint ch1)
{
	long t[3];
	int id = matchRegion(env, data, KIND_ARGB, w, h, x, y, cw1 + 1, ch1 + 1, &SF, t);
	return result(env, t, id);
}

/* Image data: a binary greyscale PGM (P5) file. */
static int readToken(FILE *f)
{
	int c, v = 0, digits = 0;
	while ((c = fgetc(f)) != EOF) {
		if (c == '#')
			while ((c = fgetc(f)) != EOF && c != '\n');
		else if (c >= '0' && c <= '9') {
			v = v * 10 + (c - '0');
			digits++;
		} else if (digits)
			return v;
	}
	return digits ? v : -1;
}

JNIEXPORT jboolean JNICALL FN_(addFNImageCore)(JNIEnv *env, jobject self, jstring path, jint id)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f)
		return JNI_FALSE;
	int ok = 0;
	if (fgetc(f) == 'P' && fgetc(f) == '5') {
		int w = readToken(f), h = readToken(f), max = readToken(f);
		if (w > 0 && h > 0 && max > 0 && max < 256) {
			unsigned char *pix = malloc((size_t)w * h);
			if (fread(pix, 1, (size_t)w * h, f) == (size_t)w * h) {
				float d[DESC];
				describe(pix, KIND_Y, w, 0, 0, w, h, d);
				add(&FN, id, d);
				ok = 1;
			}
			free(pix);
		}
	}
	fclose(f);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN_(processYUVFNFrameCore)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h)
{
	return matchRegion(env, data, KIND_Y, w, h, 0, 0, w, h, &FN, NULL);
}

JNIEXPORT jint JNICALL FN_(processRGBFNFrameCore)(JNIEnv *env, jobject self, jintArray data, jint w, jint h)
{
	return matchRegion(env, data, KIND_ARGB, w, h, 0, 0, w, h, &FN, NULL);
}

JNIEXPORT jint JNICALL FN_(processYUVFNCropFrameCore)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h,
						    jint x, jint y, jint cw1, jint ch1)
{
	return matchRegion(env, data, KIND_Y, w, h, x, y, cw1 + 1, ch1 + 1, &FN, NULL);
}

JNIEXPORT jint JNICALL FN_(processRGBFNCropFrameCore)(JNIEnv *env, jobject self, jintArray data, jint w, jint h,
						    jint x, jint y, jint cw1, jint ch1)
{
	return matchRegion(env, data, KIND_ARGB, w, h, x, y, cw1 + 1, ch1 + 1, &FN, NULL);
}

JNIEXPORT jboolean JNICALL FN_(isFNDataArrayEmpty)(JNIEnv *env, jobject self)
{
	return FN.count == 0;
}

JNIEXPORT jboolean JNICALL FN_(isSFImageArrayEmpty)(JNIEnv *env, jobject self)
{
	return SF.count == 0;
}

/* Tracker: the region of the last matched frame or crop, in the crop's own coordinates. */
static int tracked = 0, regionW = 0, regionH = 0;

static jint track(JNIEnv *env, jbyteArray data, jint w, jint h, jint matchingMode, jint x, jint y, jint cw, jint ch)
{
	int id = matchRegion(env, data, KIND_Y, w, h, x, y, cw, ch, matchingMode == 2 ? &FN : &SF, NULL);
	tracked = id != -1;
	clip(w, h, &x, &y, &cw, &ch);
	regionW = cw;
	regionH = ch;
	return id;
}

JNIEXPORT jint JNICALL TR_(processYUVTrackingFrame)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h,
						  jint matchingMode, jint trackingMode)
{
	return track(env, data, w, h, matchingMode, 0, 0, w, h);
}

JNIEXPORT jint JNICALL TR_(processYUVTrackingCropedFrame)(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h,
							 jint matchingMode, jint trackingMode, jint x, jint y, jint cw1, jint ch1)
{
	return track(env, data, w, h, matchingMode, x, y, cw1 + 1, ch1 + 1);
}

JNIEXPORT jintArray JNICALL TR_(getCorners)(JNIEnv *env, jobject self, jfloat relation, jfloat tabletShift,
					   jint movex, jint movey)
{
	jint c[8] = { 0 };
	if (tracked) {
		int xs[4] = { 0, regionW, regionW, 0 }, ys[4] = { 0, 0, regionH, regionH };
		for (int i = 0; i < 4; i++) {
			c[2 * i] = (jint)(xs[i] * relation + tabletShift) + movex;
			c[2 * i + 1] = (jint)(ys[i] * relation) + movey;
		}
	}
	jintArray out = (*env)->NewIntArray(env, 8);
	(*env)->SetIntArrayRegion(env, out, 0, 8, c);
	return out;
}

/* Column-major matrix taking the unit square to the tracked region. */
JNIEXPORT jdoubleArray JNICALL TR_(getProjectionMatrix)(JNIEnv *env, jobject self)
{
	jdouble m[16] = { 0 };
	m[0] = tracked ? regionW : 0;
	m[5] = tracked ? regionH : 0;
	m[10] = 1;
	m[15] = 1;
	jdoubleArray out = (*env)->NewDoubleArray(env, 16);
	(*env)->SetDoubleArrayRegion(env, out, 0, 16, m);
	return out;
}

#endif
