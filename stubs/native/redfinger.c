/*
 * Stand-in for the old native engine libredfinger (class com.gc.brivitor.Player), built with gcc
 * by build.sh. The app loads it at start but calls none of its natives (only NewPlayer plays), so
 * the library holds nothing but its load hook.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm; (void) reserved;
    return JNI_VERSION_1_6;
}
