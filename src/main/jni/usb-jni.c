/*
 * usb-jni: reads frames from the infrared camera (FTDI chip, vendor 0x0403, product 0x6010) through
 * libftdi for DataReceiver, and turns gray frames into ARGB_8888 bitmaps for GrayScaleToBitmap.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <android/bitmap.h>
#include <ftdi.h>

/* One byte a pixel; the camera screen crops 128 and 72 pixels a side, which keeps 16:9. */
#define FRAME_WIDTH 640
#define FRAME_HEIGHT 360
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)

#define CAMERA_VENDOR 0x0403
#define CAMERA_PRODUCT 0x6010

static struct ftdi_context *ftdi;
static unsigned char *frameBuffer;

static void closeDevice(void)
{
    if (ftdi != NULL) {
        ftdi_usb_close(ftdi);
        ftdi_free(ftdi);
        ftdi = NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_calnelix_core_DataReceiver_initUsbDevice(JNIEnv *env, jobject thiz, jint latencyTimer)
{
    int ret;

    closeDevice();
    ftdi = ftdi_new();
    if (ftdi == NULL)
        return -1;
    ret = ftdi_usb_open(ftdi, CAMERA_VENDOR, CAMERA_PRODUCT);
    if (ret == 0)
        ret = ftdi_set_latency_timer(ftdi, (unsigned char) latencyTimer);
    if (ret != 0)
        closeDevice();
    return ret;
}

JNIEXPORT void JNICALL
Java_com_calnelix_core_DataReceiver_setFrameBuffer(JNIEnv *env, jobject thiz, jobject buffer)
{
    frameBuffer = (*env)->GetDirectBufferAddress(env, buffer);
}

/* Reads one whole frame into the buffer named by setFrameBuffer; 0 when whole. */
JNIEXPORT jint JNICALL
Java_com_calnelix_core_DataReceiver_readUsbDevice(JNIEnv *env, jobject thiz)
{
    int got = 0;

    if (ftdi == NULL || frameBuffer == NULL)
        return -1;
    while (got < FRAME_SIZE) {
        int n = ftdi_read_data(ftdi, frameBuffer + got, FRAME_SIZE - got);
        if (n < 0)
            return n;
        got += n;
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_calnelix_core_DataReceiver_jniUsbClose(JNIEnv *env, jobject thiz)
{
    closeDevice();
    frameBuffer = NULL;
}

JNIEXPORT jint JNICALL
Java_com_calnelix_core_DataReceiver_getFrameWidth(JNIEnv *env, jobject thiz)
{
    return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL
Java_com_calnelix_core_DataReceiver_getFrameHeight(JNIEnv *env, jobject thiz)
{
    return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL
Java_com_calnelix_core_DataReceiver_getFrameSize(JNIEnv *env, jobject thiz)
{
    return FRAME_SIZE;
}

JNIEXPORT jlong JNICALL
Java_com_calnelix_core_GrayScaleToBitmap_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap)
{
    void *pixels = NULL;

    if (AndroidBitmap_lockPixels(env, bitmap, &pixels) != ANDROID_BITMAP_RESULT_SUCCESS)
        return 0;
    return (jlong) (intptr_t) pixels;
}

/* Makes size pixels opaque black. */
JNIEXPORT void JNICALL
Java_com_calnelix_core_GrayScaleToBitmap_initBitmap(JNIEnv *env, jobject thiz, jlong bitmapPointer,
                                                    jint size)
{
    unsigned char *pixel = (unsigned char *) (intptr_t) bitmapPointer;
    int i;

    if (pixel == NULL)
        return;
    for (i = 0; i < size; i++, pixel += 4) {
        pixel[0] = 0;
        pixel[1] = 0;
        pixel[2] = 0;
        pixel[3] = 0xFF;
    }
}

/*
 * Copies the crop (xOffset, yOffset trimmed from each side) into the bitmap as gray, turned as
 * CameraRenderer turns the preview: 1 as the frame is, 0 a quarter turn counter-clockwise, 2 a
 * quarter turn clockwise, 3 a half turn.
 */
JNIEXPORT void JNICALL
Java_com_calnelix_core_GrayScaleToBitmap_convert(JNIEnv *env, jobject thiz, jlong bitmapPointer,
                                                 jobject data, jint xOffset, jint yOffset,
                                                 jint width, jint height, jint bmWidth,
                                                 jint bmHeight, jint orientation)
{
    unsigned char *bitmap = (unsigned char *) (intptr_t) bitmapPointer;
    const unsigned char *frame = (*env)->GetDirectBufferAddress(env, data);
    int cropWidth = width - xOffset * 2;
    int cropHeight = height - yOffset * 2;
    int row, col;

    if (bitmap == NULL || frame == NULL)
        return;
    for (row = 0; row < bmHeight; row++) {
        for (col = 0; col < bmWidth; col++) {
            int x, y;
            unsigned char *pixel = bitmap + ((size_t) row * bmWidth + col) * 4;

            switch (orientation) {
                case 0:
                    x = cropWidth - 1 - row;
                    y = col;
                    break;
                case 2:
                    x = row;
                    y = cropHeight - 1 - col;
                    break;
                case 3:
                    x = cropWidth - 1 - col;
                    y = cropHeight - 1 - row;
                    break;
                default:
                    x = col;
                    y = row;
                    break;
            }
            if (x < 0 || x >= cropWidth || y < 0 || y >= cropHeight)
                continue;
            pixel[0] = pixel[1] = pixel[2] = frame[(size_t) (y + yOffset) * width + x + xOffset];
            pixel[3] = 0xFF;
        }
    }
}

JNIEXPORT void JNICALL
Java_com_calnelix_core_GrayScaleToBitmap_unlockBitmap(JNIEnv *env, jobject thiz, jobject bitmap)
{
    AndroidBitmap_unlockPixels(env, bitmap);
}
