/*
 * Stand-in for libgojni.so, the native half of the gomobile-built NGN library (Go package evteria),
 * not that library. It gives evteria.Evteria's native methods a body so that NgnVpnBackend runs: it
 * takes the interface callback and the interface, airplane-mode and idle-mode events that
 * NgnVpnBackend hands over. There is no Go engine behind it to act on them. For the Java stand-in
 * androidngn.Androidngn it closes the tun descriptor that open() owns.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_evteria_Evteria__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_evteria_Evteria_registerIfaceCallback(JNIEnv *env, jclass cls, jobject c) {}

JNIEXPORT void JNICALL Java_evteria_Evteria_interfaceChange(JNIEnv *env, jclass cls, jstring ip) {}

JNIEXPORT void JNICALL Java_evteria_Evteria_airPlaneModeChange(JNIEnv *env, jclass cls, jboolean on) {}

JNIEXPORT void JNICALL Java_evteria_Evteria_idleModeChange(JNIEnv *env, jclass cls, jboolean idle) {}

JNIEXPORT jint JNICALL Java_androidngn_Androidngn_closeFd(JNIEnv *env, jclass cls, jlong fd) { return close((int) fd); }
