/* Stand-in for libxgen, the native game engine that com.garsanex.android.xgen loads and drives, which
 * is not part of this project. It renders and runs nothing: each call prints one line,
 * Class.method(arguments), through Java's System.out so that a run or a test sees what reached the
 * engine. The per-frame calls (displayGL, displayVulkan) print nothing; calls that return a value
 * return false. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define PREFIX "Java_com_garsanex_android_xgen_"
#define XGEN(type, cls, method, ...) \
    JNIEXPORT type JNICALL Java_com_garsanex_android_xgen_##cls##_##method(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define SAY(...) say(env, __func__, __VA_ARGS__)
#define BOOL(b) ((b) ? "true" : "false")

static __thread char texts[4][4096];
static __thread int nextText;

/* Java's text for o: String.valueOf(o), or Arrays.toString(o) for an array of arrayType ("[I", "[F", "[Ljava/lang/Object;") */
static const char *text(JNIEnv *env, jobject o, const char *arrayType) {
    char signature[64], *buffer = texts[nextText++ % 4];
    jclass c = (*env)->FindClass(env, arrayType ? "java/util/Arrays" : "java/lang/String");
    snprintf(signature, sizeof signature, "(%s)Ljava/lang/String;", arrayType ? arrayType : "Ljava/lang/Object;");
    jstring s = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, arrayType ? "toString" : "valueOf", signature), o);
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, sizeof texts[0], "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buffer;
}

/* Prints "Class.method(arguments)" for the JNI function named function */
static void say(JNIEnv *env, const char *function, const char *format, ...) {
    char line[20000];
    int n = snprintf(line, sizeof line, "%s(", function + strlen(PREFIX));
    *strchr(line, '_') = '.';
    va_list args;
    va_start(args, format);
    vsnprintf(line + n, sizeof line - n - 1, format, args);
    va_end(args);
    strcat(line, ")");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* XGenEngineStarter */
XGEN(void, XGenEngineStarter, onSystemEvent, jstring json) { SAY("%s", text(env, json, NULL)); }
XGEN(void, XGenEngineStarter, onLowMemory) { SAY(""); }
XGEN(void, XGenEngineStarter, setContentScaleFactor, jfloat scale, jint width, jint height) { SAY("%g, %d, %d", scale, width, height); }
XGEN(void, XGenEngineStarter, onWindowIntentChanged, jint orientation, jint left, jint right, jint top, jint bottom) {
    SAY("%d, %d, %d, %d, %d", orientation, left, right, top, bottom);
}
XGEN(void, XGenEngineStarter, setSoundGain, jfloat gain) { SAY("%g", gain); }
XGEN(jboolean, XGenEngineStarter, nativeOnKey, jint keyCode, jint action) { SAY("%d, %d", keyCode, action); return JNI_FALSE; }
XGEN(jboolean, XGenEngineStarter, nativeOnActivityResult, jint requestCode, jint resultCode) {
    SAY("%d, %d", requestCode, resultCode);
    return JNI_FALSE;
}
XGEN(void, XGenEngineStarter, nativeOnStart) { SAY(""); }
XGEN(void, XGenEngineStarter, nativeOnResume) { SAY(""); }
XGEN(void, XGenEngineStarter, nativeOnPause) { SAY(""); }
XGEN(void, XGenEngineStarter, nativeOnStop) { SAY(""); }
XGEN(void, XGenEngineStarter, nativeOnDestroy) { SAY(""); }
XGEN(void, XGenEngineStarter, nativeOnTouch, jint action, jint actionIndex, jintArray ids, jfloatArray xs, jfloatArray ys) {
    SAY("%d, %d, %s, %s, %s", action, actionIndex, text(env, ids, "[I"), text(env, xs, "[F"), text(env, ys, "[F"));
}
XGEN(void, XGenEngineStarter, nativeOnGenericMotion, jint source, jint action, jfloat x, jfloat y, jfloat hscroll, jfloat vscroll) {
    SAY("%d, %d, %g, %g, %g, %g", source, action, x, y, hscroll, vscroll);
}

/* XGenGLRenderer */
XGEN(void, XGenGLRenderer, initGLXGenMain, jobjectArray paths) { SAY("%s", text(env, paths, "[Ljava/lang/Object;")); }
XGEN(void, XGenGLRenderer, initGL) { SAY(""); }
XGEN(void, XGenGLRenderer, displayGL) { }
XGEN(void, XGenGLRenderer, reshapeGL, jint width, jint height) { SAY("%d, %d", width, height); }

/* XGenVulkanSurfaceDrawThread */
XGEN(void, XGenVulkanSurfaceDrawThread, displayVulkan) { }
XGEN(void, XGenVulkanSurfaceDrawThread, completeWorkVulkan) { SAY(""); }
XGEN(void, XGenVulkanSurfaceDrawThread, deleteSurfaceVulkan) { SAY(""); }
XGEN(void, XGenVulkanSurfaceDrawThread, destroyVulkan) { SAY(""); }
XGEN(void, XGenVulkanSurfaceDrawThread, initVulkan, jobject surface, jint width, jint height) {
    SAY("%s, %d, %d", text(env, surface, NULL), width, height);
}
XGEN(void, XGenVulkanSurfaceDrawThread, initVulkanXGenMain, jobjectArray params, jobject surface, jint width, jint height) {
    SAY("%s, %s, %d, %d", text(env, params, "[Ljava/lang/Object;"), text(env, surface, NULL), width, height);
}
XGEN(void, XGenVulkanSurfaceDrawThread, rebuildVulkan, jobject surface, jint width, jint height) {
    SAY("%s, %d, %d", text(env, surface, NULL), width, height);
}
XGEN(void, XGenVulkanSurfaceDrawThread, releaseNativeVulkanWindow) { SAY(""); }
XGEN(void, XGenVulkanSurfaceDrawThread, reshapeVulkan, jint width, jint height) { SAY("%d, %d", width, height); }

/* Callbacks of AndroidSystemService, AndroidWeb and GPGSHelper */
XGEN(void, AndroidSystemService, onVideoCompleted, jlong callbackId) { SAY("%lld", (long long) callbackId); }
XGEN(void, AndroidSystemService, onRequestPermissionsResultCallback, jint requestCode, jboolean success) {
    SAY("%d, %s", requestCode, BOOL(success));
}
XGEN(void, AndroidSystemService, onOpenAppSettingsCallback) { SAY(""); }
XGEN(void, AndroidSystemService, onMessageCallBack, jboolean ok, jlong callbackId) { SAY("%s, %lld", BOOL(ok), (long long) callbackId); }
XGEN(void, AndroidWeb, onResultCallback, jstring json) { SAY("%s", text(env, json, NULL)); }
XGEN(void, AndroidWeb, onTokenCallback, jstring url) { SAY("%s", text(env, url, NULL)); }
XGEN(void, GPGSHelper, onSignInSucceedCallback) { SAY(""); }
XGEN(void, GPGSHelper, onSignInFailedCallback) { SAY(""); }
XGEN(void, GPGSHelper, onAchievementsShownCallback) { SAY(""); }
