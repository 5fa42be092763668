package com.calnelix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.calnelix.camera.CameraView;
import com.calnelix.core.DataReceiver;
import com.calnelix.ircam.CalneLix;
import com.calnelix.ircam.R;
import com.calnelix.ircam.WaitingForConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Plays the host for tests: the camera's USB device and the frame file the stand-in serves. */
public final class TestCamera {
    /**
     * One byte a pixel: 640 * 360 = 230400 bytes a frame, the length frame() builds.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    /**
     * The last holder createSurface used, kept so reset can destroy it; null when no screen has
     * one.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder surface;

    private TestCamera() {
    }

    public static File file() {
        // new File(null) throws, so this fails when CALNELIX_CAMERA_FILE is unset.
        return new File(System.getenv("CALNELIX_CAMERA_FILE"));
    }

    /** A frame filled with seed + index, with byte 4 (IR state) and byte 5 (battery) set. */
    public static byte[] frame(int seed, int irState, int batteryLevel) {
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < frame.length; i++) {
            // The modulo comes before the add, and the sum is cut to a byte: seed 10 gives 10, 11,
            // ..., and at i = 250 the 260 wraps to 4; i = 251 starts over at 10.
            frame[i] = (byte) (seed + i % 251);
        }
        // Written after the fill, so these two bytes hold only the given states.
        frame[4] = (byte) irState;
        frame[5] = (byte) batteryLevel;
        return frame;
    }

    public static void writeFrames(byte[]... frames) throws IOException {
        // Frames are written back to back with no header, and an existing file is replaced, not
        // appended to.
        try (FileOutputStream out = new FileOutputStream(file())) {
            for (byte[] frame : frames) {
                out.write(frame);
            }
        }
    }

    public static void removeFrames() {
        // When there is no file, delete returns false and nothing changes.
        file().delete();
    }

    /** Removes the media folder that the app saves into, with all it holds. */
    public static void clearMedia() {
        File dir = new File(CalneLix.OUTPUT_DIR);
        File[] media = dir.listFiles();
        // listFiles is null when the folder is missing. A subfolder with files in it is not
        // removed and then keeps dir from being deleted.
        for (int i = 0; media != null && i < media.length; i++) {
            media[i].delete();
        }
        dir.delete();
    }

    /**
     * Opens the camera screen as the launch does, the camera attached; plays the system, which
     * creates the preview surface; and waits for the reader's first frame, so that a pause finds
     * the reader's loop running.
     */
    public static ActivityController<CalneLix> openCameraScreen() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        attach(app);
        Intent intent = new Intent(app, CalneLix.class).putExtra("started", true);
        ActivityController<CalneLix> controller = Robolectric.buildActivity(CalneLix.class, intent).setup();
        createSurface(controller.get());
        // With no camera file no frame comes, so the wait is skipped rather than left to time out.
        if (file().exists()) {
            awaitFrame();
        }
        return controller;
    }

    /** Plays the system, which creates the camera view's preview surface once the screen shows. */
    public static void createSurface(CalneLix camera) {
        // Only the last holder is kept, so a second screen's call replaces the first's.
        surface = shadowOf((CameraView) camera.findViewById(R.id.cameraView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
    }

    /**
     * Ends the screen a test opened, with the preview surface, and undoes the statics, camera
     * file and media it left.
     */
    public static void reset(ActivityController<?> controller) {
        if (controller != null) {
            // Pause comes first and surfaceDestroyed after it, the order the system uses when a
            // screen leaves.
            controller.pause();
            if (surface != null) {
                for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
                    callback.surfaceDestroyed(surface);
                }
                surface = null;
            }
            controller.stop().destroy();
        }
        // These statics outlive the screen and would carry into the next test.
        CalneLix.started = false;
        WaitingForConnection.started = false;
        removeFrames();
        clearMedia();
    }

    /** The user answers the screen's permission dialog by granting all that it asked for. */
    public static void grantPermissions(Activity activity, ShadowActivity.PermissionsRequest request) {
        // Both are updated: the shadow's table answers permission checks, and the callback gives
        // the screen its answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One result for each permission asked, all granted, in the request's order.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The drawable resource that an image view of the screen shows. */
    public static int imageOf(Activity activity, int id) {
        return imageOf((ImageView) activity.findViewById(id));
    }

    /** The drawable resource that an image view shows. */
    public static int imageOf(ImageView view) {
        // Fails the test when the view shows nothing, rather than throwing on a null shadow.
        assertNotNull(view.getDrawable());
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Attaches the FTDI camera (0x0403/0x6010) to Robolectric's USB manager, permission granted. */
    public static UsbDevice attach(Context context) {
        // The instance is made without a constructor, so its fields are set by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x0403);
        ReflectionHelpers.setField(device, "mProductId", 0x6010);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Counts the frames that the reader thread reports from now on; a test unregisters it with
     * DataReceiver.unregisterHandler.
     */
    public static Handler frameCounter(final AtomicInteger frames) {
        // Messages are handled on the main looper, so the count only grows while a test idles it.
        Handler counter = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Other messages, such as IR or battery reports, are not counted.
                if (msg.what == DataReceiver.NEW_FRAME) {
                    frames.incrementAndGet();
                }
            }
        };
        DataReceiver.registerHandler(counter);
        return counter;
    }

    /** Waits for the reader thread's first frame, so that a pause finds its loop running. */
    public static void awaitFrame() throws InterruptedException {
        final AtomicInteger frames = new AtomicInteger();
        Handler counter = frameCounter(frames);
        try {
            // Uses a count of its own, so frames counted by other handlers can't end the wait
            // early.
            idleUntil(() -> frames.get() > 0);
        } finally {
            // Unregistered even after a timeout, so no later test gets this handler's messages.
            DataReceiver.unregisterHandler(counter);
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 10000 ms. A condition that already holds returns at once without idling; otherwise the
        // deadline is checked before each 5 ms step.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives the reader thread time to post before the looper runs what it
            // posted.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
