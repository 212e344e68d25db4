/*
 * Stand-in for the native library "pinnedhosts", whose binary is not available. It gives
 * HttpsCertificateValidationUtil.getPinnedHosts() an empty set of pins, so every host takes the
 * unpinned path. The build compiles it with gcc for the machine it runs on.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_torvetia_odm_utilities_HttpsCertificateValidationUtil_getPinnedHosts(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "{}");
}
