/*
 * Stand-in for the native game library libgame (the cocos2d-x game itself is not rebuilt here).
 * It holds the natives that PlatformJni and CommonJni declare; each only reports its call and its
 * argument through android.util.Log with the tag "game", so that a run or a test sees what reached
 * the native side. Nothing is written to stdout.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *call, jstring arg)
{
	const char *text = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "";
	size_t size = strlen(call) + strlen(text) + 3;
	char *message = malloc(size);
	snprintf(message, size, "%s(%s)", call, text);
	if (arg)
		(*env)->ReleaseStringUTFChars(env, arg, text);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring msg = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	free(message);
}

JNIEXPORT void JNICALL Java_com_lanmera_common_jni_PlatformJni_nativeDoLogout(JNIEnv *env, jclass cls)
{
	report(env, "nativeDoLogout", NULL);
}

JNIEXPORT void JNICALL Java_com_lanmera_common_jni_PlatformJni_nativeExitXGame(JNIEnv *env, jclass cls)
{
	report(env, "nativeExitXGame", NULL);
}

JNIEXPORT void JNICALL Java_com_lanmera_common_jni_PlatformJni_nativePostLoginVerify(JNIEnv *env, jclass cls, jstring result)
{
	report(env, "nativePostLoginVerify", result);
}

JNIEXPORT void JNICALL Java_com_lanmera_common_jni_CommonJni_nativePostException(JNIEnv *env, jclass cls, jstring message)
{
	report(env, "nativePostException", message);
}

JNIEXPORT void JNICALL Java_com_lanmera_common_jni_CommonJni_nativePostNettype(JNIEnv *env, jclass cls, jstring nettype)
{
	report(env, "nativePostNettype", nettype);
}
