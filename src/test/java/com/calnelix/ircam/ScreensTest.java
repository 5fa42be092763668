/*
 * Robolectric tests that build each of the app's activities (the camera screen, Gallery,
 * SplashScreen, WaitingForConnection and TermsOfUse) and check that its layout supplies the
 * expected view types, drawable resources, texts and settings. The camera screen is opened through
 * TestCamera after frame data has been written. The others are built directly with
 * Robolectric.buildActivity(...).setup(), which takes them through create, start and resume. Every
 * test stores its controller in one shared field so that tearDown can pass it to TestCamera.reset.
 */
package com.calnelix.ircam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelix.TestCamera;
import com.calnelix.camera.CameraView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each screen opens with its own layout, and its views are there and draw something. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a fresh instance for each test, so this starts null every time; a test that
     * builds an activity without storing its controller here hands null to TestCamera.reset.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        TestCamera.reset(controller);
    }

    @Test
    public void cameraScreenShowsItsControls() throws Exception {
        TestCamera.writeFrames(TestCamera.frame(0, 0, 15));
        controller = TestCamera.openCameraScreen();
        Activity activity = controller.get();

        assertTrue(activity.findViewById(R.id.cameraView) instanceof CameraView);
        assertTrue(activity.findViewById(R.id.controlPanel) instanceof RelativeLayout);
        // imageOf returns an int that is compared with drawable resource ids, so each of these
        // asserts fixes which image a view starts with, not only that it has one.
        assertEquals(R.drawable.take_photo_button_selector, TestCamera.imageOf(activity, R.id.recordButton));
        assertEquals("PHOTO", ((TextView) activity.findViewById(R.id.photoTextView)).getText().toString());
        assertEquals("VIDEO", ((TextView) activity.findViewById(R.id.videoTextView)).getText().toString());
        assertTrue(activity.findViewById(R.id.recordTimer) instanceof TextView);
        assertTrue(activity.findViewById(R.id.photoBurstCounter) instanceof TextView);
        // Starting states are fixed as well: ir_indicator_off, battery_level_8, unmute_icon and
        // fisheye_off.
        assertEquals(R.drawable.ir_indicator_off, TestCamera.imageOf(activity, R.id.irIndicator));
        assertEquals(R.drawable.battery_level_8, TestCamera.imageOf(activity, R.id.batteryIndicator));
        assertEquals(R.drawable.recording_indicator, TestCamera.imageOf(activity, R.id.recordingIndicator));
        assertEquals(R.drawable.unmute_icon, TestCamera.imageOf(activity, R.id.muteMic));
        assertEquals(R.drawable.fisheye_off, TestCamera.imageOf(activity, R.id.fisheye));
        assertEquals(R.drawable.ic_toc_white_48px, TestCamera.imageOf(activity, R.id.termsOfUse));
        // The thumbnail only has to carry some drawable, since no fixed resource is asserted for
        // it.
        assertNotNull(((ImageView) activity.findViewById(R.id.thumbnailImage)).getDrawable());
        assertTrue(activity.findViewById(R.id.muteMicContainer) instanceof RelativeLayout);
        assertTrue(activity.findViewById(R.id.fisheyeContainer) instanceof RelativeLayout);
        assertTrue(activity.findViewById(R.id.termsOfUseContainer) instanceof RelativeLayout);
    }

    @Test
    public void galleryShowsItsBarAndGrid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery.class);
        // Gallery is built with an explicit Intent naming its own class, and setup() runs it
        // through create, start and resume before any view is read.
        controller = Robolectric.buildActivity(Gallery.class, intent).setup();
        Activity activity = controller.get();

        assertEquals(R.drawable.cross, TestCamera.imageOf(activity, R.id.cancelButton));
        assertEquals(R.drawable.delete_button, TestCamera.imageOf(activity, R.id.deleteButton));
        assertEquals(R.drawable.share_button, TestCamera.imageOf(activity, R.id.shareButton));
        assertTrue(activity.findViewById(R.id.cancelButtonContainer) instanceof RelativeLayout);
        assertTrue(activity.findViewById(R.id.deleteButtonContainer) instanceof RelativeLayout);
        assertTrue(activity.findViewById(R.id.shareButtonContainer) instanceof RelativeLayout);
        assertEquals("Library", ((TextView) activity.findViewById(R.id.libraryTextView)).getText().toString());
        // INVISIBLE, not GONE, so the label keeps its space in the bar while hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedTextView).getVisibility());
        assertEquals(4, ((GridView) activity.findViewById(R.id.galleryGridView)).getNumColumns());
    }

    @Test
    public void splashScreenShowsThePortraitImage() {
        controller = Robolectric.buildActivity(SplashScreen.class).setup();

        assertEquals(R.drawable.ir_cam_portrait, TestCamera.imageOf(controller.get(), R.id.splashScreenBackground));
    }

    @Test
    public void waitingScreenShowsTheConnectImage() {
        // The static started flag is set before the activity is built; with it true, setup is
        // expected to leave the activity running rather than finishing.
        WaitingForConnection.started = true;
        controller = Robolectric.buildActivity(WaitingForConnection.class).setup();

        assertFalse(controller.get().isFinishing());
        assertEquals(R.drawable.ir_cam_connect_portrait,
                TestCamera.imageOf(controller.get(), R.id.waitingForConnectionBackground));
    }

    @Test
    public void termsOfUseLoadsTheTermsPage() {
        controller = Robolectric.buildActivity(TermsOfUse.class).setup();

        WebView webView = (WebView) controller.get().findViewById(R.id.termsOfUseContentWebView);
        // The shadow keeps the data of the last loadDataWithBaseURL call, so the terms page must
        // be loaded through that method for its text to be searched here.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Terms of use"));
    }
}
