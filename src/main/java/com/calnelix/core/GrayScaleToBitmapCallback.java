/*
 * Receives a finished Bitmap on the thread that completed the conversion.
 */
package com.calnelix.core;

import android.graphics.Bitmap;

public abstract class GrayScaleToBitmapCallback {
    public abstract void callback(Bitmap bitmap);
}
