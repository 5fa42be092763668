/*
 * Stand-in for Android's libjnigraphics: see bitmap.h.
 */
#include "bitmap.h"

#include <pthread.h>
#include <stdlib.h>

struct locked_bitmap {
    jobject bitmap;            /* global reference */
    jint width, height;
    unsigned char *pixels;     /* width * height * 4 bytes, R G B A */
    struct locked_bitmap *next;
};

static struct locked_bitmap *locked;
static pthread_mutex_t locked_mutex = PTHREAD_MUTEX_INITIALIZER;

static jint call_int(JNIEnv *env, jobject bitmap, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* getPixels or setPixels(int[] pixels, offset, stride, x, y, width, height) over the whole bitmap */
static int transfer(JNIEnv *env, struct locked_bitmap *b, const char *name, jintArray array)
{
    jclass cls = (*env)->GetObjectClass(env, b->bitmap);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
    if (method == NULL)
        return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
    (*env)->CallVoidMethod(env, b->bitmap, method, array, 0, b->width, 0, 0, b->width, b->height);
    return (*env)->ExceptionCheck(env) ? ANDROID_BITMAP_RESULT_JNI_EXCEPTION
                                       : ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_lockPixels(JNIEnv *env, jobject jbitmap, void **addrPtr)
{
    struct locked_bitmap *b;
    jintArray array;
    jint *argb;
    int i, count, result;

    if (env == NULL || jbitmap == NULL || addrPtr == NULL)
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    b = calloc(1, sizeof(*b));
    if (b == NULL)
        return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
    b->width = call_int(env, jbitmap, "getWidth");
    b->height = call_int(env, jbitmap, "getHeight");
    count = b->width * b->height;
    b->pixels = malloc((size_t) count * 4 + 1);
    array = (*env)->NewIntArray(env, count);
    if (b->pixels == NULL || array == NULL) {
        free(b->pixels);
        free(b);
        return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
    }
    b->bitmap = (*env)->NewGlobalRef(env, jbitmap);
    result = transfer(env, b, "getPixels", array);
    argb = (*env)->GetIntArrayElements(env, array, NULL);
    for (i = 0; i < count && result == ANDROID_BITMAP_RESULT_SUCCESS; i++) {
        unsigned int c = (unsigned int) argb[i];
        b->pixels[i * 4] = (c >> 16) & 0xFF;
        b->pixels[i * 4 + 1] = (c >> 8) & 0xFF;
        b->pixels[i * 4 + 2] = c & 0xFF;
        b->pixels[i * 4 + 3] = (c >> 24) & 0xFF;
    }
    (*env)->ReleaseIntArrayElements(env, array, argb, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
    if (result != ANDROID_BITMAP_RESULT_SUCCESS) {
        (*env)->DeleteGlobalRef(env, b->bitmap);
        free(b->pixels);
        free(b);
        return result;
    }
    pthread_mutex_lock(&locked_mutex);
    b->next = locked;
    locked = b;
    pthread_mutex_unlock(&locked_mutex);
    *addrPtr = b->pixels;
    return ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap)
{
    struct locked_bitmap **link, *b = NULL;
    jintArray array;
    jint *argb;
    int i, count, result;

    pthread_mutex_lock(&locked_mutex);
    for (link = &locked; *link != NULL; link = &(*link)->next) {
        if ((*env)->IsSameObject(env, (*link)->bitmap, jbitmap)) {
            b = *link;
            *link = b->next;
            break;
        }
    }
    pthread_mutex_unlock(&locked_mutex);
    if (b == NULL)
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;

    count = b->width * b->height;
    array = (*env)->NewIntArray(env, count);
    result = ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
    if (array != NULL) {
        argb = (*env)->GetIntArrayElements(env, array, NULL);
        for (i = 0; i < count; i++) {
            unsigned char *p = b->pixels + i * 4;
            argb[i] = (jint) (((unsigned int) p[3] << 24) | ((unsigned int) p[0] << 16)
                              | ((unsigned int) p[1] << 8) | p[2]);
        }
        (*env)->ReleaseIntArrayElements(env, array, argb, 0);
        result = transfer(env, b, "setPixels", array);
        (*env)->DeleteLocalRef(env, array);
    }
    (*env)->DeleteGlobalRef(env, b->bitmap);
    free(b->pixels);
    free(b);
    return result;
}
