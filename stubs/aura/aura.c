/*
 * Stand-in for libAura, the native navigation engine, which cannot be had here. Each call from
 * com.brilabex.aura.BrilabexMain is accepted and logged, one line a call, to the file named by the
 * environment variable AURA_LOG, else to stderr. Run (the main loop) blocks until Quit;
 * GetUploadData hands one empty last chunk. No routing, no rendering.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quit_cond = PTHREAD_COND_INITIALIZER;
static int running = 0;
static int quit = 0;

static void aura_log(const char *fmt, ...)
{
	const char *path = getenv("AURA_LOG");
	FILE *out = path ? fopen(path, "a") : stderr;
	va_list ap;

	if (!out)
		out = stderr;
	va_start(ap, fmt);
	fputs("aura: ", out);
	vfprintf(out, fmt, ap);
	fputc('\n', out);
	va_end(ap);
	if (out != stderr)
		fclose(out);
	else
		fflush(out);
}

#define AURA(name) JNICALL Java_com_brilabex_aura_BrilabexMain_##name

JNIEXPORT void AURA(Run)(JNIEnv *env, jobject self, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);

	aura_log("Run %s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	pthread_mutex_lock(&lock);
	running = 1;
	quit = 0;
	while (!quit)
		pthread_cond_wait(&quit_cond, &lock);
	running = 0;
	pthread_mutex_unlock(&lock);
	aura_log("Run ended");
}

JNIEXPORT void AURA(Quit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	aura_log("Quit%s", running ? "" : " (not running)");
	if (running) {
		quit = 1;
		pthread_cond_broadcast(&quit_cond);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void AURA(Force3DBlit)(JNIEnv *env, jobject self)
{
	aura_log("Force3DBlit");
}

JNIEXPORT void AURA(SysSetRunningBackground)(JNIEnv *env, jobject self, jboolean background)
{
	aura_log("SysSetRunningBackground %d", background);
}

JNIEXPORT void AURA(SetEcoDriving)(JNIEnv *env, jobject self, jobject eco)
{
	jclass cls = (*env)->GetObjectClass(env, eco);
	jint score = (*env)->GetIntField(env, eco, (*env)->GetFieldID(env, cls, "ecoScore", "I"));
	jint range = (*env)->GetIntField(env, eco, (*env)->GetFieldID(env, cls, "driveRange", "I"));
	jint speed = (*env)->GetIntField(env, eco, (*env)->GetFieldID(env, cls, "currentSpeed", "I"));
	jboolean refuel = (*env)->GetBooleanField(env, eco, (*env)->GetFieldID(env, cls, "refuel", "Z"));

	aura_log("SetEcoDriving score=%d range=%d refuel=%d speed=%d", score, range, refuel, speed);
}

JNIEXPORT jboolean AURA(GetUploadData)(JNIEnv *env, jobject self, jint id, jobject data)
{
	jclass cls = (*env)->GetObjectClass(env, data);

	(*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls, "mData", "[B"), (*env)->NewByteArray(env, 0));
	(*env)->SetIntField(env, data, (*env)->GetFieldID(env, cls, "mSize", "I"), 0);
	(*env)->SetBooleanField(env, data, (*env)->GetFieldID(env, cls, "mEnd", "Z"), JNI_TRUE);
	aura_log("GetUploadData %d", id);
	return JNI_TRUE;
}

JNIEXPORT void AURA(AddDataTraffic)(JNIEnv *env, jobject self, jint module, jint sent, jint received)
{
	aura_log("AddDataTraffic %d %d %d", module, sent, received);
}

JNIEXPORT void AURA(SetHttpResultCode)(JNIEnv *env, jobject self, jint id, jint code)
{
	aura_log("SetHttpResultCode %d %d", id, code);
}

JNIEXPORT void AURA(UpdateHttpRequestState)(JNIEnv *env, jobject self, jint id, jint state, jint error)
{
	aura_log("UpdateHttpRequestState %d %d %d", id, state, error);
}

JNIEXPORT void AURA(HttpOnReceive)(JNIEnv *env, jobject self, jint id, jbyteArray data, jint len)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);

	aura_log("HttpOnReceive %d %d %.*s", id, len, (int)len, (const char *)bytes);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jboolean AURA(KeyDown)(JNIEnv *env, jobject self, jint key)
{
	aura_log("KeyDown %d", key);
	return JNI_TRUE;
}

JNIEXPORT jboolean AURA(KeyUp)(JNIEnv *env, jobject self, jint key)
{
	aura_log("KeyUp %d", key);
	return JNI_TRUE;
}

JNIEXPORT void AURA(SetBatteryState)(JNIEnv *env, jobject self, jint percent, jboolean charging)
{
	aura_log("SetBatteryState %d %d", percent, charging);
}

JNIEXPORT void AURA(SetWebLink)(JNIEnv *env, jobject self, jstring link)
{
	const char *l = (*env)->GetStringUTFChars(env, link, NULL);

	aura_log("SetWebLink %s", l);
	(*env)->ReleaseStringUTFChars(env, link, l);
}

JNIEXPORT void AURA(SetSurface)(JNIEnv *env, jobject self, jobject surface)
{
	aura_log("SetSurface %s", surface ? "set" : "null");
}

JNIEXPORT void AURA(SetPosition)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jfloat speed, jlong time)
{
	aura_log("SetPosition %.6f %.6f %.1f %lld", lat, lon, speed, (long long)time);
}

JNIEXPORT void AURA(ActivityMethod)(JNIEnv *env, jobject self, jint method)
{
	aura_log("ActivityMethod %d", method);
}

JNIEXPORT void AURA(ActivityResult)(JNIEnv *env, jobject self, jint requestCode, jint resultCode)
{
	aura_log("ActivityResult %d %d", requestCode, resultCode);
}
