/*
 * Robolectric tests of the path between screens: the splash asks for storage and audio
 * permissions, then after a delay opens the camera screen if TestCamera has attached a camera, or
 * the waiting screen if not. The waiting screen opens the camera screen when a USB attach
 * broadcast arrives or when a camera is already attached. An entry that has not come through this
 * path goes back to the splash. The tests also cover the camera screen's thumbnail and terms
 * buttons. WaitingForConnection.started and CalneLix.started are static flags that tests set or
 * check, and tearDown passes the last stored controller to TestCamera.reset.
 */
package com.calnelix.ircam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.calnelix.TestCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Launch, waiting for the camera, and the camera screen's ways to the gallery and the terms. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The order matters, because the request is compared with assertArrayEquals.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    /**
     * The wildcard lets one field hold whichever screen a test built, so tearDown resets it.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        TestCamera.reset(controller);
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The splash asks, the user grants, and after 1.5 s the splash opens the next screen. */
    private Intent launch() throws Exception {
        // setup runs create, start and resume, and the permission request happens during these.
        controller = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowActivity splash = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = splash.getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, splash.getNextStartedActivity().getAction());
        // the permission dialog covers the splash while the user answers
        controller.pause();
        assertFalse(controller.get().isFinishing());
        TestCamera.grantPermissions(controller.get(), request);
        controller.resume();

        // After one second, short of the 1.5 s delay, no next screen may have started yet.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splash.getNextStartedActivity());
        // The splash finishes as it starts the next screen, so the wait ends when it is finishing.
        TestCamera.idleUntil(() -> controller.get().isFinishing());
        return splash.getNextStartedActivity();
    }

    @Test
    public void launchOpensTheCameraScreenWhenTheCameraIsAttached() throws Exception {
        TestCamera.attach(RuntimeEnvironment.getApplication());

        Intent next = launch();

        assertEquals(CalneLix.class.getName(), screen(next));
        // The started extra tells the camera screen it came from the proper path.
        assertTrue(next.getBooleanExtra("started", false));
    }

    @Test
    public void launchWaitsForAMissingCamera() throws Exception {
        Intent next = launch();

        assertEquals(WaitingForConnection.class.getName(), screen(next));
        // Opening the waiting screen this way also sets its static started flag.
        assertTrue(WaitingForConnection.started);
    }

    @Test
    public void waitingScreenOpensTheCameraScreenOnAttach() {
        // Marks this as a proper entry; without it the waiting screen redirects to the splash.
        WaitingForConnection.started = true;
        controller = Robolectric.buildActivity(WaitingForConnection.class).setup();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        TestCamera.attach(RuntimeEnvironment.getApplication());
        // The broadcast is delivered when the main looper idles on the next line.
        controller.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CalneLix.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("started", false));
    }

    @Test
    public void waitingScreenOpensTheCameraScreenWhenAlreadyAttached() {
        WaitingForConnection.started = true;
        TestCamera.attach(RuntimeEnvironment.getApplication());

        controller = Robolectric.buildActivity(WaitingForConnection.class).setup();

        assertEquals(CalneLix.class.getName(), screen(shadowOf(controller.get()).getNextStartedActivity()));
    }

    @Test
    public void improperEntriesGoBackToTheSplash() {
        // create alone, with started not set first, is enough for both screens to send the user
        // back to the splash.
        ActivityController<WaitingForConnection> waiting =
                Robolectric.buildActivity(WaitingForConnection.class).create();
        assertEquals(SplashScreen.class.getName(), screen(shadowOf(waiting.get()).getNextStartedActivity()));
        assertTrue(waiting.get().isFinishing());

        ActivityController<CalneLix> camera = Robolectric.buildActivity(CalneLix.class).create();
        assertEquals(SplashScreen.class.getName(), screen(shadowOf(camera.get()).getNextStartedActivity()));
    }

    private CalneLix openCamera() throws Exception {
        TestCamera.writeFrames(TestCamera.frame(0, 0, 15));
        // TestCamera.openCameraScreen opens the camera screen after the frames above are written.
        ActivityController<CalneLix> camera = TestCamera.openCameraScreen();
        controller = camera;
        return camera.get();
    }

    @Test
    public void thumbnailOpensTheGalleryOnlyWhenMediaExist() throws Exception {
        CalneLix camera = openCamera();

        // With no media in the output folder the tap starts nothing.
        camera.findViewById(R.id.thumbnailImage).performClick();
        assertNull(shadowOf(camera).getNextStartedActivity());

        new File(CalneLix.OUTPUT_DIR).mkdirs();
        // An empty file with a photo's name is enough; only the file's presence is needed here.
        new File(CalneLix.OUTPUT_DIR, "20260101_100000.jpg").createNewFile();
        camera.findViewById(R.id.thumbnailImage).performClick();
        assertEquals(Gallery.class.getName(), screen(shadowOf(camera).getNextStartedActivity()));
    }

    @Test
    public void termsIconOpensTheTermsAndBackReturnsToTheCamera() throws Exception {
        CalneLix camera = openCamera();

        camera.findViewById(R.id.termsOfUseContainer).performClick();
        Intent terms = shadowOf(camera).getNextStartedActivity();
        assertEquals(TermsOfUse.class.getName(), screen(terms));

        // The terms screen is built from the intent the camera screen sent.
        ActivityController<TermsOfUse> termsScreen = Robolectric.buildActivity(TermsOfUse.class, terms).setup();
        termsScreen.get().onBackPressed();
        Intent back = shadowOf(termsScreen.get()).getNextStartedActivity();
        assertEquals(CalneLix.class.getName(), screen(back));
        assertTrue(back.getBooleanExtra("started", false));
        assertTrue(termsScreen.get().isFinishing());
    }

    @Test
    public void termsBackGoesToTheWaitingScreenWithoutACamera() {
        // No camera is attached and no intent is given, so back must lead to the waiting screen.
        controller = Robolectric.buildActivity(TermsOfUse.class).setup();

        controller.get().onBackPressed();

        assertEquals(WaitingForConnection.class.getName(),
                screen(shadowOf(controller.get()).getNextStartedActivity()));
        assertTrue(WaitingForConnection.started);
        // Going back must set the waiting screen's flag and leave the camera screen's flag unset.
        assertFalse(CalneLix.started);
    }
}
