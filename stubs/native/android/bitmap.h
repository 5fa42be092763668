/*
 * Stand-in for Android's libjnigraphics (android/bitmap.h), which this machine lacks: the two
 * calls that usb-jni makes. Locking copies the Bitmap's pixels out through its Java getPixels
 * into a buffer in ARGB_8888's byte order (R, G, B, A); unlocking writes them back with
 * setPixels and frees the buffer.
 */
#ifndef CALNELIX_STUB_ANDROID_BITMAP_H
#define CALNELIX_STUB_ANDROID_BITMAP_H

#include <jni.h>

#define ANDROID_BITMAP_RESULT_SUCCESS 0
#define ANDROID_BITMAP_RESULT_BAD_PARAMETER -1
#define ANDROID_BITMAP_RESULT_JNI_EXCEPTION -2
#define ANDROID_BITMAP_RESULT_ALLOCATION_FAILED -3

int AndroidBitmap_lockPixels(JNIEnv *env, jobject jbitmap, void **addrPtr);
int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap);

#endif
