/*
 * Checks how GrayScaleToBitmap crops and turns a frame whose four corners are marked. A latch
 * waits for the result because the conversion reports through a callback. The crop drops X_OFFSET
 * columns and Y_OFFSET rows on each side, so the 640 x 360 frame becomes 636 x 358. Orientation 1
 * keeps that shape, and orientation 0 turns it into 358 x 636.
 */
package com.calnelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.calnelix.TestCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GrayScaleToBitmapTest {
    private static final int X_OFFSET = 2;
    private static final int Y_OFFSET = 1;
    /**
     * The last column the crop keeps: 640 - 1 - 2 = 637, mirroring the 2 columns dropped at the
     * left. LAST_Y works the same way and gives 358.
     */
    private static final int LAST_X = TestCamera.WIDTH - 1 - X_OFFSET;
    private static final int LAST_Y = TestCamera.HEIGHT - 1 - Y_OFFSET;

    /** A black frame whose crop has four gray corners: 10 top left, 60 top right, 110 bottom left, 160 bottom right. */
    private static ByteBuffer frameWithCorners() {
        // allocateDirect fills the buffer with zeros, so every pixel except the four corners is
        // black.
        ByteBuffer frame = ByteBuffer.allocateDirect(TestCamera.WIDTH * TestCamera.HEIGHT);
        frame.put(Y_OFFSET * TestCamera.WIDTH + X_OFFSET, (byte) 10);
        frame.put(Y_OFFSET * TestCamera.WIDTH + LAST_X, (byte) 60);
        frame.put(LAST_Y * TestCamera.WIDTH + X_OFFSET, (byte) 110);
        frame.put(LAST_Y * TestCamera.WIDTH + LAST_X, (byte) 160);
        return frame;
    }

    private static Bitmap convert(int orientation) throws InterruptedException {
        final Bitmap[] result = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        new GrayScaleToBitmap().convert(frameWithCorners(), TestCamera.WIDTH, TestCamera.HEIGHT,
                X_OFFSET, Y_OFFSET, orientation, new GrayScaleToBitmapCallback() {
                    @Override
                    public void callback(Bitmap bitmap) {
                        result[0] = bitmap;
                        done.countDown();
                    }
                });
        // The wait is capped at ten seconds, so a callback that never comes fails the test instead
        // of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static int gray(int value) {
        // Spreads one gray level over red, green and blue of an opaque pixel; for example, 10
        // becomes 0xFF0A0A0A.
        return 0xFF000000 | value << 16 | value << 8 | value;
    }

    /** The bitmap's size and its four corners: top left, top right, bottom left, bottom right. */
    private static void assertCorners(Bitmap bitmap, int width, int height, int... corners) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        assertEquals(gray(corners[0]), bitmap.getPixel(0, 0));
        assertEquals(gray(corners[1]), bitmap.getPixel(width - 1, 0));
        assertEquals(gray(corners[2]), bitmap.getPixel(0, height - 1));
        assertEquals(gray(corners[3]), bitmap.getPixel(width - 1, height - 1));
    }

    @Test
    public void orientationOneKeepsTheFrameAsItIs() throws Exception {
        Bitmap bitmap = convert(1);

        assertCorners(bitmap, 636, 358, 10, 60, 110, 160);
        // A point inside the crop and away from the corners is still black, so the conversion
        // wrote nothing else.
        assertEquals(gray(0), bitmap.getPixel(300, 200));
    }

    @Test
    public void orientationZeroTurnsAQuarterCounterClockwise() throws Exception {
        // Turned a quarter counter-clockwise, the old top right (60) becomes the top left and the
        // old top left (10) becomes the bottom left.
        assertCorners(convert(0), 358, 636, 60, 160, 10, 110);
    }
}
