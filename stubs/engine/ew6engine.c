/*
 * Stand-in for the game's native engine (the engine itself is not rebuilt here). It implements
 * every native method of EW6Activity and ecRender: each call is logged with android.util.Log
 * under the tag "ew6engine" as its name and arguments. Invitations are accepted, and the notify
 * address is one on localhost.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void text(JNIEnv *env, jobject obj, char *buf, size_t size)
{
	snprintf(buf, size, "null");
	if (obj == NULL) return;
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jstring s = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char buf[2048];
	va_list args;
	va_start(args, format);
	vsnprintf(buf, sizeof buf, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "ew6engine"), (*env)->NewStringUTF(env, buf));
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_ecRender_nativeInit(JNIEnv *env, jclass c, jint width, jint height, jint mode, jboolean cutout)
{
	engine_log(env, "nativeInit(%d, %d, %d, %s)", width, height, mode, cutout ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_ecRender_nativeRender(JNIEnv *env, jclass c)
{
	engine_log(env, "nativeRender()");
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_ecRender_nativeResize(JNIEnv *env, jclass c, jint width, jint height)
{
	engine_log(env, "nativeResize(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_ecRender_nativeTouch(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y, jint index)
{
	engine_log(env, "nativeTouch(%d, %.1f, %.1f, %d)", action, x, y, index);
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_EW6Activity_nativePurchaseResult(JNIEnv *env, jclass c, jint result, jstring orderNo)
{
	char order[256];
	text(env, orderNo, order, sizeof order);
	engine_log(env, "nativePurchaseResult(%d, %s)", result, order);
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_EW6Activity_nativeBluetoothDeviceFound(JNIEnv *env, jclass c, jobject names, jobject ids)
{
	char n[1024], i[1024];
	text(env, names, n, sizeof n);
	text(env, ids, i, sizeof i);
	engine_log(env, "nativeBluetoothDeviceFound(%s, %s)", n, i);
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_EW6Activity_nativeBluetoothReceivedData(JNIEnv *env, jclass c, jstring data, jint length, jstring peerId)
{
	char d[1024], p[256];
	text(env, data, d, sizeof d);
	text(env, peerId, p, sizeof p);
	engine_log(env, "nativeBluetoothReceivedData(%s, %d, %s)", d, length, p);
}

JNIEXPORT jboolean JNICALL Java_com_lanmerix_ew6_EW6Activity_nativeDidBluetoothReceivedInvitation(JNIEnv *env, jclass c, jstring peerId)
{
	char p[256];
	text(env, peerId, p, sizeof p);
	engine_log(env, "nativeDidBluetoothReceivedInvitation(%s)", p);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_EW6Activity_nativeBluetoothDeviceConnected(JNIEnv *env, jclass c, jstring peerId)
{
	char p[256];
	text(env, peerId, p, sizeof p);
	engine_log(env, "nativeBluetoothDeviceConnected(%s)", p);
}

JNIEXPORT void JNICALL Java_com_lanmerix_ew6_EW6Activity_nativeBluetoothConnectionLost(JNIEnv *env, jclass c, jstring peerId)
{
	char p[256];
	text(env, peerId, p, sizeof p);
	engine_log(env, "nativeBluetoothConnectionLost(%s)", p);
}

JNIEXPORT jstring JNICALL Java_com_lanmerix_ew6_EW6Activity_nativeGetNotifyUrl(JNIEnv *env, jclass c)
{
	engine_log(env, "nativeGetNotifyUrl()");
	return (*env)->NewStringUTF(env, "http://localhost:8080/ew6/notify");
}
