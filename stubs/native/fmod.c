/* Stand-in for libfmod, the FMOD sound library that XGenMainActivity loads when its class loads.
 * FMOD is not served by any registry; this library only lets System.loadLibrary("fmod") succeed. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    printf("fmod: loaded\n");
    fflush(stdout);
    return JNI_VERSION_1_6;
}
