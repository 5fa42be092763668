/*
 * Turns a one-byte-per-pixel gray frame into an ARGB_8888 Bitmap off the calling thread. convert()
 * packs its arguments into a Runnable and hands it to AsyncTask's serial executor. That Runnable
 * sizes the Bitmap and locks its pixels for the native calls that clear and fill it. It then
 * unlocks the Bitmap and passes it to the callback on that background thread.
 */
package com.calnelix.core;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.nio.ByteBuffer;

/**
 * convert a gray scale ByteBuffer to bitmap
 */
public class GrayScaleToBitmap {
    private static final String TAG = "GrayScaleToBitmap";
    static {
        System.loadLibrary("usb-jni");
    }

    /**
     * convert input into a Bitmap and pass result back to callback
     */
    public void convert (ByteBuffer buffer, int width, int height, int xOffset, int yOffset, int direction, GrayScaleToBitmapCallback callback) {
        GrayScaleToBitmapConversion g = new GrayScaleToBitmapConversion(buffer, width, height, xOffset, yOffset, direction, callback);
        AsyncTask.execute(g);
    }

    private class GrayScaleToBitmapConversion implements Runnable {
        ByteBuffer data;
        int width;
        int height;
        int xOffset;
        int yOffset;
        int orientation;
        GrayScaleToBitmapCallback callback;

        public GrayScaleToBitmapConversion (ByteBuffer buffer, int w, int h, int xOff, int yOff, int direction,
                                            GrayScaleToBitmapCallback callback) {
            data = buffer;
            width = w;
            height = h;
            xOffset = xOff;
            yOffset = yOff;
            orientation = direction;
            this.callback = callback;
        }
        @Override
        public void run() {
            int bmHeight;
            int bmWidth;

            // Even orientations swap the axes: a 160x120 source with offsets 0 yields a bitmap 120
            // wide and 160 high, while odd ones keep 160x120; each offset trims both opposite
            // sides.
            if (orientation % 2 == 0) {
                bmHeight = width - (xOffset * 2);
                bmWidth = height - (yOffset * 2);
            }
            else {
                bmHeight = height - (yOffset * 2);
                bmWidth = width - (xOffset * 2);
            }

            Bitmap bm = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);

            // Both native writes use the pointer from lockBitmap, so they sit before unlockBitmap,
            // and the callback receives the Bitmap only after it is unlocked.
            long bitmapPointer = lockBitmap(bm);
            // initialize bitmap
            initBitmap(bitmapPointer, bmWidth * bmHeight);

            convert(bitmapPointer, data, xOffset, yOffset, width, height, bmWidth, bmHeight, orientation);
            unlockBitmap(bm);
            callback.callback(bm);
        }
    }

    public native long lockBitmap (Bitmap bitmap);

    public native void initBitmap(long bitmapPointer, int size);

    public native void convert (long bitmapPointer, ByteBuffer data, int xOffset, int yOffset, int width, int height, int bmWidth, int bmHeight, int orientation);

    public native void unlockBitmap (Bitmap bitmap);
}
