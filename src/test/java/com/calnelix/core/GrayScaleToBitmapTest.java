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
    private static final int LAST_X = TestCamera.WIDTH - 1 - X_OFFSET;
    private static final int LAST_Y = TestCamera.HEIGHT - 1 - Y_OFFSET;

    /** A black frame whose crop has four gray corners: 10 top left, 60 top right, 110 bottom left, 160 bottom right. */
    private static ByteBuffer frameWithCorners() {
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
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static int gray(int value) {
        return 0xFF000000 | value << 16 | value << 8 | value;
    }

    @Test
    public void orientationOneKeepsTheFrameAsItIs() throws Exception {
        Bitmap bitmap = convert(1);

        assertEquals(636, bitmap.getWidth());
        assertEquals(358, bitmap.getHeight());
        assertEquals(gray(10), bitmap.getPixel(0, 0));
        assertEquals(gray(60), bitmap.getPixel(635, 0));
        assertEquals(gray(110), bitmap.getPixel(0, 357));
        assertEquals(gray(160), bitmap.getPixel(635, 357));
        assertEquals(gray(0), bitmap.getPixel(300, 200));
    }

    @Test
    public void orientationZeroTurnsAQuarterCounterClockwise() throws Exception {
        Bitmap bitmap = convert(0);

        assertEquals(358, bitmap.getWidth());
        assertEquals(636, bitmap.getHeight());
        assertEquals(gray(60), bitmap.getPixel(0, 0));
        assertEquals(gray(160), bitmap.getPixel(357, 0));
        assertEquals(gray(10), bitmap.getPixel(0, 635));
        assertEquals(gray(110), bitmap.getPixel(357, 635));
    }
}
