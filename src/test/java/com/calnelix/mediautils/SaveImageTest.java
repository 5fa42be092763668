/*
 * Robolectric tests for how SaveImage names the files it writes in CalneLix.OUTPUT_DIR and which
 * messages it posts. A Handler on the main looper records each message's what code, and the main
 * looper is idled before those codes are read. File names are compared after sorting, relative to
 * the stem of the first one.
 */
package com.calnelix.mediautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnelix.TestCamera;
import com.calnelix.ircam.CalneLix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    /**
     * Filled only as the main looper runs the posted messages.
     */
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    @After
    public void tearDown() {
        TestCamera.clearMedia();
    }

    private static String[] savedNames() {
        // Sorting fixes the order: '(' sorts before '.' and '_', so (0) names come before (1)
        // names, and both come before the bare stem.
        String[] names = new File(CalneLix.OUTPUT_DIR).list();
        Arrays.sort(names);
        return names;
    }

    private static String base(String name) {
        // The first 15 characters are the shared stem; the expected arrays assume that every file
        // in a test has the stem of the first.
        return name.substring(0, 15);
    }

    @Test
    public void burstFramesAreNumberedAndOnlyTheFirstIsReported() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SaveImage burst = new SaveImage(handler, true);
        SaveImage second = new SaveImage(handler, true);
        SaveImage third = new SaveImage(handler, true);

        // Indexes 0, 1 and 2 become suffixes _001, _002 and _003, and only one thumbnail update is
        // expected for all three saves.
        burst.save(image, 0);
        burst.save(image, 1);
        burst.save(image, 2);
        shadowOf(Looper.getMainLooper()).idle();

        String[] names = savedNames();
        String base = base(names[0]);
        assertArrayEquals(new String[]{base + "_001.jpg", base + "_002.jpg", base + "_003.jpg"}, names);
        assertEquals(Arrays.asList(CalneLix.UPDATE_IMAGE_THUMBNAIL), messages);

        // more bursts in the same second: each keeps its own suffix and overwrites none
        second.save(image, 0);
        second.save(image, 1);
        third.save(image, 0);
        third.save(image, 1);
        assertArrayEquals(new String[]{base + "(0)_001.jpg", base + "(0)_002.jpg", base + "(1)_001.jpg",
                base + "(1)_002.jpg", base + "_001.jpg", base + "_002.jpg", base + "_003.jpg"}, savedNames());
    }

    @Test
    public void aSecondPhotoInTheSameSecondGetsASuffix() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SaveImage single = new SaveImage(handler);

        // Three plain saves: the first takes the bare stem with .jpg, and the next two get (0) and
        // (1).
        single.save(image, 0);
        single.save(image, 0);
        single.save(image, 0);

        String[] names = savedNames();
        String base = base(names[0]);
        assertArrayEquals(new String[]{base + "(0).jpg", base + "(1).jpg", base + ".jpg"}, names);
    }
}
