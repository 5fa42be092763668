/*
 * Drives the app's launch under Robolectric and reports where it ends. It may attach the USB
 * camera, then builds the splash screen and grants any permission it asked for. After that it
 * repeatedly idles the main looper and builds each activity that the current screen starts. A
 * screen that starts nothing within SETTLE_MILLIS is the final one. The frame counter is
 * registered before the loop, so frames that reach the camera screen from its first moment are
 * counted.
 */
package com.calnelix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calnelix.TestCamera;
import com.calnelix.ircam.CalneLix;
import com.calnelix.ircam.R;
import com.calnelix.ircam.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app as its users start it, with Robolectric as its Android host. It does only the
 * host's part: attaches the stand-in camera when CALNELIX_CAMERA_FILE names a readable file,
 * answers the permission dialog, lets time pass, opens each screen the app asks for, and creates
 * the camera view's surface as the system would. It ends on the screen the app reached, prints it
 * with the IR and battery icons, and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * How long a screen may go without starting another before it counts as the final one. The
     * window restarts for each new screen.
     */
    private static final long SETTLE_MILLIS = 3000;

    @Test
    public void start() throws Exception {
        String cameraFile = System.getenv("CALNELIX_CAMERA_FILE");
        // The camera is attached only when the path is a readable file. An unset variable or a
        // missing file runs the app with no USB device at all.
        boolean camera = cameraFile != null && new File(cameraFile).isFile() && new File(cameraFile).canRead();
        if (camera) {
            TestCamera.attach(RuntimeEnvironment.getApplication());
        }
        System.out.println("camera: " + (camera ? cameraFile : "none attached"));

        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        if (request != null) {
            // Discards the activity start, if any, that the splash screen made before the grant.
            // The loop below then follows only the starts made after permissions were given.
            shadowOf(screen.get()).getNextStartedActivity();
            TestCamera.grantPermissions(screen.get(), request);
            System.out.println("permissions granted: " + String.join(", ", request.requestedPermissions));
        }

        AtomicInteger frames = new AtomicInteger();
        TestCamera.frameCounter(frames);
        Intent next;
        // Ends when awaitNextScreen returns null, meaning the current screen settled without
        // starting another.
        while ((next = awaitNextScreen(screen.get())) != null) {
            System.out.println(screen.get().getClass().getSimpleName() + " opens "
                    + next.getComponent().getShortClassName());
            // Passing the intent on lets the new screen read the extras its predecessor put in it.
            screen = Robolectric.buildActivity(classOf(next), next).setup();
            if (screen.get() instanceof CalneLix) {
                // Done right after setup and before the next wait, so the preview can receive
                // frames while time passes in awaitNextScreen.
                TestCamera.createSurface((CalneLix) screen.get());
            }
        }

        Activity shown = screen.get();
        System.out.println("screen: " + shown.getClass().getSimpleName());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (shown instanceof CalneLix) {
            System.out.println("preview: " + frames.get() + " frames received");
            System.out.println("IR icon: " + iconOf(shown, R.id.irIndicator));
            System.out.println("battery icon: " + iconOf(shown, R.id.batteryIndicator));
        }
        File png = new File("target/start-" + shown.getClass().getSimpleName() + ".png");
        savePng(shown.getWindow().getDecorView(), png);
        System.out.println("picture: " + png.getPath());
        // Takes the final screen through the rest of its lifecycle so it is not left running when
        // the test ends.
        screen.pause().stop().destroy();
    }

    /** Lets time pass on the main looper until the screen asks for another, or settles. */
    private static Intent awaitNextScreen(Activity activity) throws InterruptedException {
        // Uses wall-clock time rather than Robolectric's clock. The loop sleeps between idles so
        // that work from other threads can reach the main looper.
        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component is dropped, and the wait goes on for an explicit one.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked because Class.forName returns Class<?>; a component that names no
        // activity would fail later, in buildActivity.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static String iconOf(Activity activity, int id) {
        String name = activity.getResources().getResourceEntryName(TestCamera.imageOf(activity, id));
        // A hidden icon still reports its drawable, with a suffix, for example "battery_level_3
        // (hidden)".
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? name : name + " (hidden)";
    }

    private static void savePng(View view, File file) throws Exception {
        // The decor view must already be laid out. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ when it is missing. mkdirs returns false when the folder already exists,
        // and that result is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
