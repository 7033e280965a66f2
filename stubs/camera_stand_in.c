/*
 * Camera stand-in: a plain JNI library in place of the camera and its driver library, built as
 * PixelFlyNative.dll for PixelFly_. No device is read; each frame is a 12-bit test scene computed
 * per pixel from the current setup, a diagonal ramp with a bright disc that drifts along the
 * middle row from frame to frame. Only the native methods that PixelFly_ calls are here.
 * The sensor comes from the environment: CAMERA_SENSOR=WIDTHxHEIGHT (default 640x480) and
 * CAMERA_COLOR=1 for a colour sensor (default grey). Like a device, it refuses an exposure below
 * 1 ms and a second InitCamera before ReleaseCamera.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

// setup elements in the order setupCOC writes them
enum { MODE, HBIN, VBIN, EXPOSURE, GAIN, TRIG, TYPE, RED, GREEN, BLUE, MINLUT, MAXLUT, GAMMA, SATURATION, NSETUP };

static int width = 640, height = 480, color = 0;
static int setup[NSETUP] = { 0, 0, 0, 30, 0, 0, 0, 255, 255, 255, 0, 4095, 100, 100 };
static int opened = 0; // held from InitCamera to ReleaseCamera
static int started = 0; // recorder running
static long frame = 0;

// raw value at sensor position x, y; channel 0..2 (red..blue) tints it on a colour sensor
static int scene(int x, int y, int channel)
{
	int r = height / 6, dx = x - (int) (frame * 4 % width), dy = y - height / 2;
	long v = (long) (x + y) * 512 / (width + height);
	if (dx * dx + dy * dy < r * r) v += 512;
	if (color && channel >= 0) v = v * (4 - channel) / 4; // red 1, green 3/4, blue 1/2
	v = v * setup[EXPOSURE] * (setup[GAIN] ? 2 : 1) / 4;
	return v < 0 ? 0 : v > 4095 ? 4095 : (int) v;
}

// minlut..maxlut to 0..255 with gamma igamma/100
static int lut(double raw)
{
	double span = setup[MAXLUT] - setup[MINLUT];
	double n = (raw - setup[MINLUT]) / (span > 0 ? span : 1);
	if (n <= 0) return 0;
	if (n >= 1) return 255;
	return (int) (255 * pow(n, setup[GAMMA] / 100.0) + 0.5);
}

// waits the exposure, then checks the array against the frame of the current setup
static int expose(JNIEnv *env, jarray data, int *w, int *h)
{
	struct timespec t;
	t.tv_sec = setup[EXPOSURE] / 1000;
	t.tv_nsec = setup[EXPOSURE] % 1000 * 1000000L;
	nanosleep(&t, NULL);
	*w = width >> setup[HBIN];
	*h = height >> setup[VBIN];
	if (!started) return 0x80000101;
	if ((*env)->GetArrayLength(env, data) != *w * *h) return 0x80000102;
	frame++;
	return 0;
}

// clips r {x, y, w, h} to the sensor; returns 0 when nothing is left
static int clip(int r[4])
{
	if (r[0] < 0) r[2] += r[0], r[0] = 0;
	if (r[1] < 0) r[3] += r[1], r[1] = 0;
	if (r[0] + r[2] > width) r[2] = width - r[0];
	if (r[1] + r[3] > height) r[3] = height - r[1];
	return r[2] > 0 && r[3] > 0;
}

static jintArray answer(JNIEnv *env, const jint *values, int n)
{
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, values);
	return a;
}

JNIEXPORT jintArray JNICALL Java_PixelFly_1_InitCamera(JNIEnv *env, jobject self)
{
	const char *sensor = getenv("CAMERA_SENSOR"), *chip = getenv("CAMERA_COLOR");
	jint feature[4];
	width = 640;
	height = 480;
	if (sensor) sscanf(sensor, "%dx%d", &width, &height);
	color = chip && atoi(chip) == 1;
	started = 0;
	feature[0] = opened ? 0x80000104 : 0; // still held by an earlier InitCamera
	opened = 1;
	feature[1] = width;
	feature[2] = height;
	feature[3] = color;
	return answer(env, feature, 4);
}

JNIEXPORT jint JNICALL Java_PixelFly_1_SetUpCamera(JNIEnv *env, jobject self, jintArray ipara)
{
	jint values[NSETUP];
	(*env)->GetIntArrayRegion(env, ipara, 0, NSETUP, values);
	if (values[EXPOSURE] < 1) return 0x80000103;
	memcpy(setup, values, sizeof setup);
	return 0;
}

JNIEXPORT jint JNICALL Java_PixelFly_1_RunCOCAsVIDEO(JNIEnv *env, jobject self)
{
	started = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_PixelFly_1_ReleaseCamera(JNIEnv *env, jobject self)
{
	started = opened = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_PixelFly_1_Acquire(JNIEnv *env, jobject self, jshortArray data)
{
	int w, h, x, y, err = expose(env, data, &w, &h);
	jshort *p;
	if (err) return err;
	p = (*env)->GetShortArrayElements(env, data, NULL);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			p[y * w + x] = (jshort) scene(x << setup[HBIN], y << setup[VBIN], -1);
	(*env)->ReleaseShortArrayElements(env, data, p, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_PixelFly_1_Acquire8(JNIEnv *env, jobject self, jbyteArray data)
{
	int w, h, x, y, err = expose(env, data, &w, &h);
	jbyte *p;
	if (err) return err;
	p = (*env)->GetByteArrayElements(env, data, NULL);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			p[y * w + x] = (jbyte) lut(scene(x << setup[HBIN], y << setup[VBIN], -1));
	(*env)->ReleaseByteArrayElements(env, data, p, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_PixelFly_1_AcquireRGB(JNIEnv *env, jobject self, jintArray data)
{
	int w, h, x, y, k, out[3], err = expose(env, data, &w, &h);
	double c[3], grey;
	jint *p;
	if (err) return err;
	p = (*env)->GetIntArrayElements(env, data, NULL);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			for (k = 0; k < 3; k++)
				c[k] = scene(x << setup[HBIN], y << setup[VBIN], k) * (color ? setup[RED + k] / 255.0 : 1);
			grey = (c[0] + c[1] + c[2]) / 3;
			for (k = 0; k < 3; k++)
				out[k] = lut(color ? grey + (c[k] - grey) * setup[SATURATION] / 100.0 : c[k]);
			p[y * w + x] = 0xff000000 | out[0] << 16 | out[1] << 8 | out[2];
		}
	(*env)->ReleaseIntArrayElements(env, data, p, 0);
	return 0;
}

// {min, max} of the raw scene inside rect; type 1 takes the central half of rect each way
JNIEXPORT jintArray JNICALL Java_PixelFly_1_AutoMinMax(JNIEnv *env, jobject self, jint type, jintArray rect)
{
	int r[4], x, y, v;
	jint minmax[2] = { setup[MINLUT], setup[MAXLUT] };
	(*env)->GetIntArrayRegion(env, rect, 0, 4, r);
	if (type == 1) {
		r[0] += r[2] / 4;
		r[1] += r[3] / 4;
		r[2] /= 2;
		r[3] /= 2;
	}
	if (clip(r)) {
		minmax[0] = 4095;
		minmax[1] = 0;
		for (y = r[1]; y < r[1] + r[3]; y++)
			for (x = r[0]; x < r[0] + r[2]; x++) {
				v = scene(x, y, -1);
				if (v < minmax[0]) minmax[0] = v;
				if (v > minmax[1]) minmax[1] = v;
			}
	}
	return answer(env, minmax, 2);
}

// gains that make the channel means in rect equal, the largest 255; [3] is nonzero on failure
JNIEXPORT jintArray JNICALL Java_PixelFly_1_WhiteBalance(JNIEnv *env, jobject self, jintArray rect)
{
	int r[4], x, y, k;
	double mean[3] = { 0, 0, 0 }, least;
	jint gains[4] = { setup[RED], setup[GREEN], setup[BLUE], 1 };
	(*env)->GetIntArrayRegion(env, rect, 0, 4, r);
	if (!color || !clip(r) || r[2] < 50 || r[3] < 50) return answer(env, gains, 4);
	for (y = r[1]; y < r[1] + r[3]; y++)
		for (x = r[0]; x < r[0] + r[2]; x++)
			for (k = 0; k < 3; k++)
				mean[k] += scene(x, y, k) / ((double) r[2] * r[3]);
	least = fmin(mean[0], fmin(mean[1], mean[2]));
	if (least < 16) return answer(env, gains, 4); // too dark
	for (k = 0; k < 3; k++)
		gains[k] = (int) (255 * least / mean[k] + 0.5);
	gains[3] = 0;
	return answer(env, gains, 4);
}
