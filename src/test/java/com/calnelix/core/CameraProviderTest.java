/*
 * Tests CameraProvider against the USB device that TestCamera attaches, using the frames written
 * to the camera file. A main-looper handler records every message. For each NEW_FRAME it copies
 * the provider's ring slot named by arg1. Each test writes or removes the file, attaches the
 * device, registers the handler, then starts and stops the provider. tearDown unregisters the
 * handler and deletes the file, so no frames carry over to the next test.
 */
package com.calnelix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.calnelix.TestCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> messages = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Integer> irStates = new ArrayList<>();
    private final List<Integer> batteryLevels = new ArrayList<>();
    /**
     * Assigned by each test before start(), so the handler can always reach the buffer ring when
     * NEW_FRAME arrives.
     */
    private CameraProvider provider;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
            if (msg.what == DataReceiver.NEW_FRAME) {
                // arg1 is an index into the ring, not the frame itself. The frame is copied right
                // away, in the order the messages arrive.
                ByteBuffer buffer = provider.getBuffer()[msg.arg1];
                byte[] frame = new byte[buffer.capacity()];
                // duplicate() gives a view with its own position, so reading the bytes out does
                // not move the position of the provider's buffer.
                buffer.duplicate().get(frame);
                frames.add(frame);
            } else if (msg.what == DataReceiver.IR_STATE) {
                irStates.add(msg.arg1);
            } else if (msg.what == DataReceiver.BATTERY_LEVEL) {
                batteryLevels.add(msg.arg1);
            }
        }
    };

    @After
    public void tearDown() {
        provider.unregisterHandler(handler);
        TestCamera.removeFrames();
    }

    @Test
    public void cameraFramesReachTheBufferRing() throws Exception {
        byte[] first = TestCamera.frame(10, 0x31, 9);
        byte[] second = TestCamera.frame(90, 0, 3);
        TestCamera.writeFrames(first, second);
        TestCamera.attach(context);
        provider = new CameraProvider(context);
        provider.registerHandler(handler);

        provider.start();
        // A third frame means the two-frame file was read past its end, and the wait also needs
        // one battery report.
        TestCamera.idleUntil(() -> frames.size() >= 3 && !batteryLevels.isEmpty());
        provider.stop();

        assertTrue(messages.contains(DataReceiver.CONNECTED));
        assertArrayEquals(first, frames.get(0));
        assertArrayEquals(second, frames.get(1));
        // The third frame matches the first, so reading wraps around to the start of the file
        // after its last frame.
        assertArrayEquals(first, frames.get(2));
        // An IR byte of 0x31 arrives as state 1, and the second frame's 0 arrives as 0.
        assertEquals(Integer.valueOf(1), irStates.get(0));
        assertEquals(Integer.valueOf(0), irStates.get(1));
        // the first battery report comes with the third frame, the file's first again
        assertEquals(Integer.valueOf(9), batteryLevels.get(0));
        assertFalse(messages.contains(DataReceiver.USB_ERR));
    }

    @Test
    public void stopBeforeTheFirstReadClosesTheCamera() throws Exception {
        TestCamera.writeFrames(TestCamera.frame(10, 0, 9));
        TestCamera.attach(context);
        provider = new CameraProvider(context);
        provider.registerHandler(handler);

        provider.start();
        TestCamera.idleUntil(CameraProviderTest::cameraFileOpen);
        // the device is open; its first read comes 200 ms after that
        Thread.sleep(50);
        provider.stop();

        // stop() must close the device even though no read ever ran.
        assertFalse(cameraFileOpen());
    }

    /** Whether this process holds the camera file open, as the stand-in does while the device is. */
    private static boolean cameraFileOpen() {
        // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor holds open.
        // This check therefore works only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Compared with the absolute path, because the links name absolute targets.
                if (Files.readSymbolicLink(fd.toPath()).equals(TestCamera.file().toPath().toAbsolutePath())) {
                    return true;
                }
            } catch (IOException e) {
                // the descriptor was closed meanwhile
            }
        }
        return false;
    }

    @Test
    public void noCameraFileSendsUsbError() throws Exception {
        // Without the file the device cannot be opened. The provider must then report USB_ERR and
        // never CONNECTED.
        TestCamera.removeFrames();
        TestCamera.attach(context);
        provider = new CameraProvider(context);
        provider.registerHandler(handler);

        provider.start();
        TestCamera.idleUntil(() -> messages.contains(DataReceiver.USB_ERR));
        provider.stop();

        assertFalse(messages.contains(DataReceiver.CONNECTED));
        assertTrue(frames.isEmpty());
    }
}
