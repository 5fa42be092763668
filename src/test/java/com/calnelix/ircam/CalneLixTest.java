/*
 * Drives the camera screen end to end under Robolectric. Each test writes frames for TestCamera
 * and opens the screen with the camera attached. It then acts through touches, clicks, key presses
 * or messages posted to uiHandler, and checks drawables, the files under CalneLix.OUTPUT_DIR and
 * the recorder's shadow. The GLES20 shadow keeps the last uploaded texture and counts draws, so
 * the preview can be checked without a GPU. Frames and saves arrive asynchronously, so checks wait
 * with idleUntil. tearDown passes the controller to TestCamera.reset, which ends the screen and
 * clears the static flags, the frame file and the media.
 */
package com.calnelix.ircam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.TestCamera;
import com.calnelix.core.DataReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The camera screen's jobs, from the user's touch to files, recorder and views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalneLixTest.RecordingGLES20.class)
public class CalneLixTest {
    /** Robolectric's GLES20, also keeping what the renderer draws. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, like the shadowed GL calls, so it outlives one screen; open() zeroes it before
         * each test.
         */
        static final AtomicInteger draws = new AtomicInteger();
        /**
         * volatile so the test thread sees the newest copy, whichever thread made the upload.
         */
        static volatile byte[] texture;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width,
                                           int height, int border, int format, int type, Buffer pixels) {
            // Copies width x height bytes, one byte per pixel, which matches the camera's gray
            // frames. Reading through a duplicate leaves the renderer's buffer position untouched.
            byte[] copy = new byte[width * height];
            ((ByteBuffer) pixels).duplicate().get(copy);
            texture = copy;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Only counts the call and draws nothing. A count above 0 shows that the renderer
            // reached its draw step.
            draws.incrementAndGet();
        }
    }

    private ActivityController<CalneLix> controller;
    private CalneLix activity;

    @After
    public void tearDown() {
        TestCamera.reset(controller);
    }

    /** Four gray quadrants: 40 top left, 100 top right, 160 bottom left, 220 bottom right. */
    private static byte[] quadrants() {
        byte[] frame = new byte[TestCamera.WIDTH * TestCamera.HEIGHT];
        for (int y = 0; y < TestCamera.HEIGHT; y++) {
            for (int x = 0; x < TestCamera.WIDTH; x++) {
                // x < 320 is the left half and y < 180 the top half, so the 640 x 360 frame splits
                // into four 320 x 180 quadrants.
                frame[y * TestCamera.WIDTH + x] = (byte) (x < 320 ? (y < 180 ? 40 : 160) : (y < 180 ? 100 : 220));
            }
        }
        // Bytes 4 and 5 carry the IR state and battery level, as in TestCamera.frame. They
        // overwrite two top-left pixels, too few to change any quarter's gray.
        frame[4] = 0;
        frame[5] = 15;
        return frame;
    }

    private void open(byte[]... frames) throws Exception {
        // Reset before the screen opens, so the draw count and texture reflect only this test's
        // preview.
        RecordingGLES20.draws.set(0);
        RecordingGLES20.texture = null;
        // With no frames the file stays absent. The camera then cannot open, and openCameraScreen
        // does not wait for a first frame.
        if (frames.length > 0) {
            TestCamera.writeFrames(frames);
        }
        controller = TestCamera.openCameraScreen();
        activity = controller.get();
    }

    private int image(int id) {
        return TestCamera.imageOf(activity, id);
    }

    /** The recorder that the camera view's renderer records with. */
    private MediaRecorder recorder() {
        // Reaches the recorder by field names: the view's renderer, then its videoRecorder, then
        // mMediaRecorder. Renaming any of them breaks this lookup.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                activity.findViewById(R.id.cameraView), "renderer"), "videoRecorder"), "mMediaRecorder");
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private void tap(int id) {
        View view = activity.findViewById(id);
        // Down and up at 2,2 land inside the view, so it treats the pair as a click. Idling
        // afterwards runs whatever the click posted.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 2, 2));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void swipe(float fromX, float fromY, float toX, float toY) {
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
        // Sends only down and up, with no moves between them, so the screen judges the swipe by
        // its end points. Equal points make a tap.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
    }

    private static MotionEvent twoFingers(int action, float x0, float x1) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x0, x1};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, with metaState 0, buttonState 0, x and y precision 1, and deviceId,
        // edgeFlags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a line, spread from one span to another. */
    private void pinch(float fromSpan, float toSpan) throws Exception {
        float center = 160;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, center - fromSpan / 2, 200));
        // The second finger goes down at pointer index 1, which is encoded in the action's
        // pointer-index bits.
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, center - fromSpan / 2, center + fromSpan / 2));
        for (int step = 1; step <= 10; step++) {
            // Ten even steps. For example, 180 to 310 passes 193, 206 and so on up to 310.
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, center - span / 2, center + span / 2));
        }
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, center - toSpan / 2, center + toSpan / 2));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, center - toSpan / 2, 200));
        Thread.sleep(250);
    }

    private File[] saved() {
        File[] files = new File(CalneLix.OUTPUT_DIR).listFiles();
        // listFiles returns null when the folder does not exist yet, and that counts as no saved
        // files.
        return files == null ? new File[0] : files;
    }

    private boolean thumbnailShowsAPhoto() {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.thumbnailImage)).getDrawable();
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap().getWidth() == 96
                && activity.findViewById(R.id.thumbnailImage).getVisibility() == View.VISIBLE;
    }

    /** Takes one photo with a tap on the record button and reads it back. */
    private BufferedImage takePhoto() throws Exception {
        Drawable before = ((ImageView) activity.findViewById(R.id.thumbnailImage)).getDrawable();
        tap(R.id.recordButton);
        // the save is done once the thumbnail shows it, not an earlier photo's
        TestCamera.idleUntil(() -> saved().length == 1 && thumbnailShowsAPhoto()
                && ((ImageView) activity.findViewById(R.id.thumbnailImage)).getDrawable() != before);
        File photo = saved()[0];
        // The name is eight digits, an underscore, six digits, then .jpg.
        assertTrue(photo.getName(), photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        return ImageIO.read(photo);
    }

    /** The photo's size, and the grays at the middles of its four quarters. */
    private static void assertPhoto(BufferedImage photo, int width, int height, int... quarters) {
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        for (int i = 0; i < quarters.length; i++) {
            // i % 2 picks the left or right quarter and i / 2 the top or bottom one. For 216 x
            // 384, i = 3 gives x = 54 * 3 = 162 and y = 96 * 3 = 288.
            int x = width / 4 * (1 + i % 2 * 2);
            int y = height / 4 * (1 + i / 2 * 2);
            // Reads the blue channel as the gray. The tolerance of 6 allows for JPEG loss.
            int gray = photo.getRGB(x, y) & 0xFF;
            assertTrue("gray " + gray + " at " + x + "," + y, Math.abs(gray - quarters[i]) <= 6);
        }
    }

    @Test
    public void livePreviewShowsIrAndBatteryAndDrawsFrames() throws Exception {
        byte[] frame = TestCamera.frame(20, 1, 7);
        open(frame);

        // A frame with IR byte 1 and battery byte 7 must show the IR icon on and battery_level_3,
        // and at least one draw must have run.
        TestCamera.idleUntil(() -> image(R.id.irIndicator) == R.drawable.ir_indicator_on
                && image(R.id.batteryIndicator) == R.drawable.battery_level_3
                && RecordingGLES20.draws.get() > 0);
        assertEquals(frame.length, RecordingGLES20.texture.length);
        // One sampled byte, plus the equal length, shows that the texture holds the frame's own
        // bytes.
        assertEquals(frame[1000], RecordingGLES20.texture[1000]);
    }

    @Test
    public void statusIconsFollowTheReportedStates() throws Exception {
        open(quadrants());

        // Messages posted straight to uiHandler drive the icons without waiting for a camera
        // frame.
        activity.uiHandler.obtainMessage(DataReceiver.IR_STATE, 1, 0).sendToTarget();
        activity.uiHandler.obtainMessage(DataReceiver.BATTERY_LEVEL, 0, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ir_indicator_on, image(R.id.irIndicator));
        assertEquals(R.drawable.battery_level_0, image(R.id.batteryIndicator));

        // a state other than 0 and 1 leaves the image; level 15 is the last image
        activity.uiHandler.obtainMessage(DataReceiver.IR_STATE, 5, 0).sendToTarget();
        activity.uiHandler.obtainMessage(DataReceiver.BATTERY_LEVEL, 15, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ir_indicator_on, image(R.id.irIndicator));
        assertEquals(R.drawable.battery_level_8, image(R.id.batteryIndicator));

        activity.uiHandler.obtainMessage(DataReceiver.IR_STATE, 0, 0).sendToTarget();
        activity.uiHandler.obtainMessage(DataReceiver.BATTERY_LEVEL, 8, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ir_indicator_off, image(R.id.irIndicator));
        assertEquals(R.drawable.battery_level_4, image(R.id.batteryIndicator));
    }

    @Test
    public void cameraThatWontOpenShowsTheUsbError() throws Exception {
        open();

        // No frame file was written, so the device cannot open and the screen shows this toast.
        TestCamera.idleUntil(() -> "USB init error!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unpluggingLeadsToTheWaitingScreen() throws Exception {
        open(quadrants());

        // The broadcast carries only the action, with no device extra, and that is enough to leave
        // the screen.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaitingForConnection.class.getName(), next.getComponent().getClassName());
        // A static flag that TestCamera.reset clears in tearDown.
        assertTrue(WaitingForConnection.started);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausingStopsTheReaderAndTheRecording() throws Exception {
        open(quadrants());
        // Switches to video mode, so the record button click below starts a recording.
        tap(R.id.videoTextView);
        activity.findViewById(R.id.recordButton).performClick();
        AtomicInteger frames = new AtomicInteger();
        Handler counter = TestCamera.frameCounter(frames);
        try {
            // Pauses while the reader's loop is running, because openCameraScreen waited for its
            // first frame.
            controller.pause();
            shadowOf(Looper.getMainLooper()).idle();
            // The button shows the start-video image again, so the recording ended with the pause.
            assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
            int afterPause = frames.get();
            // Any frame the reader sent during these 300 ms would raise the count once the looper
            // idles.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(afterPause, frames.get());
        } finally {
            DataReceiver.unregisterHandler(counter);
        }
    }

    @Test
    public void tapTakesOnePhotoOfWhatTheScreenShows() throws Exception {
        open(quadrants());

        BufferedImage photo = takePhoto();

        // portrait: the 384 x 216 crop turned a quarter counter-clockwise
        assertPhoto(photo, 216, 384, 100, 220, 40, 160);
    }

    @Test
    public void holdingTakesABurstUntilRelease() throws Exception {
        open(quadrants());
        View button = activity.findViewById(R.id.recordButton);
        // Shown while a burst runs and made invisible when it ends; the test uses it to see both
        // moments.
        TextView counter = (TextView) activity.findViewById(R.id.photoBurstCounter);

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 2));
        // A press with no release keeps saving; the wait lasts until at least three photos exist.
        TestCamera.idleUntil(() -> saved().length >= 3);
        assertEquals(View.VISIBLE, counter.getVisibility());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 2, 2));
        TestCamera.idleUntil(() -> counter.getVisibility() == View.INVISIBLE);

        assertTrue(thumbnailShowsAPhoto());
        // Lets any save begun before the release finish before the files are counted.
        Thread.sleep(200);
        int count = saved().length;
        for (File photo : saved()) {
            // Burst photos add a three-digit index to the date-time name.
            assertTrue(photo.getName(), photo.getName().matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));
            // Each photo has a sibling with the same date-time and index 001, so every burst is
            // numbered from 001.
            assertTrue(new File(photo.getPath().replaceAll("_\\d{3}\\.jpg$", "_001.jpg")).exists());
        }
        Thread.sleep(300);
        // No new file 300 ms after the count, so the release really stopped the burst.
        assertEquals(count, saved().length);

        // a gesture that the system cancels ends the burst too
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 2));
        // Waits for the burst to start before the gesture is cancelled.
        TestCamera.idleUntil(() -> counter.getVisibility() == View.VISIBLE);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2, 2));
        TestCamera.idleUntil(() -> counter.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void videoRecordsUntilTheButtonAgain() throws Exception {
        open(quadrants());
        View button = activity.findViewById(R.id.recordButton);
        TextView timer = (TextView) activity.findViewById(R.id.recordTimer);
        View dot = activity.findViewById(R.id.recordingIndicator);

        tap(R.id.videoTextView);
        assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
        button.performClick();
        MediaRecorder recorder = recorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // Videos go into the same folder as photos.
        assertEquals(CalneLix.OUTPUT_DIR, new File(shadow.getOutputPath()).getParent());
        // The same 216 x 384 portrait size as the photos, at 25 frames per second and 2,000,000
        // bits per second.
        assertEquals(216, shadow.getVideoWidth());
        assertEquals(384, shadow.getVideoHeight());
        assertEquals(25, shadow.getVideoFrameRate());
        assertEquals(2000000, shadow.getVideoEncodingBitRate());
        // Mute is off here, so sound comes from the microphone.
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(R.drawable.stop_record_video_button_selector, image(R.id.recordButton));
        // The dot blinks: it must be seen both shown and then hidden while recording.
        TestCamera.idleUntil(() -> dot.getVisibility() == View.VISIBLE);
        TestCamera.idleUntil(() -> dot.getVisibility() == View.INVISIBLE);
        // The timer counts in mm:ss and must reach one second.
        TestCamera.idleUntil(() -> "00:01".equals(timer.getText().toString()));
        Thread.sleep(100);

        button.performClick();
        // A second click stops and releases the recorder, and the timer goes back to 00:00.
        TestCamera.idleUntil(() -> shadow.getState() == ShadowMediaRecorder.STATE_RELEASED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
        assertEquals("00:00", timer.getText().toString());
    }

    @Test
    public void muteTogglesOnlyInVideoModeAndBackStopsTheRecording() throws Exception {
        open(quadrants());

        // In photo mode the toggle does nothing, and the icon stays unmute_icon.
        activity.findViewById(R.id.muteMicContainer).performClick();
        assertEquals(R.drawable.unmute_icon, image(R.id.muteMic));
        tap(R.id.videoTextView);
        activity.findViewById(R.id.muteMicContainer).performClick();
        assertEquals(R.drawable.mute_icon, image(R.id.muteMic));
        activity.findViewById(R.id.recordButton).performClick();
        // During a recording the toggle is locked, so the icon stays mute_icon.
        activity.findViewById(R.id.muteMicContainer).performClick();
        assertEquals(R.drawable.mute_icon, image(R.id.muteMic));
        MediaRecorder recorder = recorder();
        // Source 0 rather than MIC shows that the muted setting reached the recorder.
        assertEquals(0, shadowOf(recorder).getAudioSource());

        // The first back press only ends the recording and keeps the screen; the second one leaves
        // it.
        activity.onBackPressed();
        TestCamera.idleUntil(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RELEASED);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipesAndModeWordsSwitchTheMode() throws Exception {
        open(quadrants());

        // A leftward swipe of 160 px is too short to switch, while the 260 px swipe below switches
        // to video.
        swipe(260, 200, 100, 200);
        assertEquals(R.drawable.take_photo_button_selector, image(R.id.recordButton));
        swipe(300, 200, 40, 200);
        assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordTimer).getVisibility());
        // Another leftward swipe in video mode stays in video, since there is no mode past it.
        swipe(300, 200, 40, 200);
        assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
        // A rightward swipe of 260 px returns to photo mode.
        swipe(40, 200, 300, 200);
        assertEquals(R.drawable.take_photo_button_selector, image(R.id.recordButton));
        tap(R.id.videoTextView);
        assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
        tap(R.id.photoTextView);
        assertEquals(R.drawable.take_photo_button_selector, image(R.id.recordButton));
    }

    @Test
    public void rotationOneSwipesVerticallyAndTakesTheFrameUpright() throws Exception {
        // Set before open, so the screen is created already at rotation 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        open(quadrants());

        // At this rotation a 300 px horizontal swipe changes nothing; only vertical swipes switch
        // modes.
        swipe(100, 200, 400, 200);
        assertEquals(R.drawable.take_photo_button_selector, image(R.id.recordButton));
        // Swiping down 240 px switches to video, and swiping up returns to photo.
        swipe(100, 60, 100, 300);
        assertEquals(R.drawable.record_video_button_selector, image(R.id.recordButton));
        swipe(100, 300, 100, 60);
        assertEquals(R.drawable.take_photo_button_selector, image(R.id.recordButton));

        BufferedImage photo = takePhoto();
        // Landscape: the 384 x 216 photo keeps each quadrant where it is in the frame.
        assertPhoto(photo, 384, 216, 40, 100, 160, 220);
    }

    @Test
    public void tapInPhotoModeHidesAndShowsTheStatusIcons() throws Exception {
        open(quadrants());

        // A swipe that does not move is a tap; in photo mode it hides the three status icons, and
        // a second tap shows them again.
        swipe(160, 200, 160, 200);
        assertEquals(View.GONE, activity.findViewById(R.id.irIndicator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fisheye).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.batteryIndicator).getVisibility());
        swipe(160, 200, 160, 200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.irIndicator).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fisheye).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.batteryIndicator).getVisibility());
    }

    @Test
    public void fisheyeTakesTheFullFrame() throws Exception {
        open(quadrants());

        activity.findViewById(R.id.fisheyeContainer).performClick();
        assertEquals(R.drawable.fisheye_on, image(R.id.fisheye));
        // With fisheye on, the photo is the whole 640 x 360 frame turned to 360 x 640, instead of
        // the 384 x 216 crop.
        assertPhoto(takePhoto(), 360, 640, 100, 220, 40, 160);

        activity.findViewById(R.id.fisheyeContainer).performClick();
        assertEquals(R.drawable.fisheye_off, image(R.id.fisheye));
    }

    @Test
    public void pinchZoomStaysBetweenOneAndFiveTimes() throws Exception {
        open(quadrants());

        for (int i = 0; i < 8; i++) {
            // Eight spreads from 180 to 310 push the zoom past its top, where it must stop.
            pinch(180, 310);
        }
        // With no grays given, assertPhoto checks only the size: 44 x 78 at the highest zoom.
        assertPhoto(takePhoto(), 44, 78);
        // None of the pinches started another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Deleted because the next takePhoto waits for exactly one saved file.
        saved()[0].delete();

        for (int i = 0; i < 8; i++) {
            pinch(310, 180);
        }
        // The same number of inward pinches brings the zoom back down to the full 216 x 384 crop.
        assertPhoto(takePhoto(), 216, 384);
    }
}
