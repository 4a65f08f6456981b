/*
 * Stand-in for the native engine libSnooker, which Main loads and GERenderer calls. It draws
 * nothing. It keeps the current task: nativeInit sets task 1 when none is set, nativeFirstTask
 * sets it, and nativeOnBack steps one task back (answering 0) while above task 1, else answers 1
 * so that Java moves the task to the back.
 *
 * Each call is also written to a log that tests read and empty through EngineLog.take(). Like
 * engine state, the log is not guarded, so calls made at once from two threads garble it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int  g_nTask = 0;
static char g_szLog[1 << 22];
static size_t g_nLogUsed = 0;

static void Log(const char *szFormat, int a, int b, int c, int d)
{
    snprintf(g_szLog + g_nLogUsed, sizeof(g_szLog) - g_nLogUsed, szFormat, a, b, c, d);
    g_nLogUsed += strlen(g_szLog + g_nLogUsed);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeFirstTask(JNIEnv *env, jobject obj, jint taskId)
{
    g_nTask = taskId;
    Log("firstTask %d;", taskId, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeInit(JNIEnv *env, jobject obj)
{
    if (g_nTask == 0)
        g_nTask = 1;
    Log("init;", 0, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeResize(JNIEnv *env, jobject obj, jint w, jint h, jint nFramebufferWidth, jint nFramebufferHeight)
{
    Log("resize %d %d %d %d;", w, h, nFramebufferWidth, nFramebufferHeight);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeRender(JNIEnv *env, jobject obj)
{
    Log("render;", 0, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeOnPressDown(JNIEnv *env, jobject obj, jint number, jfloat x, jfloat y)
{
    Log("down %d %d %d;", number, (int)x, (int)y, 0);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeOnPressUp(JNIEnv *env, jobject obj, jint number, jfloat x, jfloat y)
{
    Log("up %d %d %d;", number, (int)x, (int)y, 0);
}

JNIEXPORT void JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeOnPressMove(JNIEnv *env, jobject obj, jint number, jfloat x, jfloat y)
{
    Log("move %d %d %d;", number, (int)x, (int)y, 0);
}

JNIEXPORT jint JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeOnBack(JNIEnv *env, jobject obj)
{
    int nAnswer = 1;

    if (g_nTask > 1) {
        g_nTask--;
        nAnswer = 0;
    }
    Log("back %d;", nAnswer, 0, 0, 0);
    return nAnswer;
}

JNIEXPORT jint JNICALL Java_uk_co_fensavan_Snooker_GERenderer_nativeGetCurrentTask(JNIEnv *env, jobject obj)
{
    return g_nTask;
}

JNIEXPORT jstring JNICALL Java_uk_co_fensavan_Snooker_EngineLog_take(JNIEnv *env, jclass cls)
{
    jstring strLog = (*env)->NewStringUTF(env, g_szLog);

    g_szLog[0] = '\0';
    g_nLogUsed = 0;
    return strLog;
}
