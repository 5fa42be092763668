/*
 * Robolectric tests for LoadMedia's file listing, thumbnail cropping and duration formatting. They
 * run with native graphics so that bitmaps drawn here survive a real JPEG encode and decode and
 * their pixels can be read back. Helpers create files in CalneLix.OUTPUT_DIR, either empty with a
 * chosen modification time or as JPEGs with a known colour layout, and tearDown removes them with
 * TestCamera.clearMedia.
 */
package com.calnelix.mediautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnelix.TestCamera;
import com.calnelix.ircam.CalneLix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadMediaTest {
    @After
    public void tearDown() {
        TestCamera.clearMedia();
    }

    /**
     * Creates an empty file and stamps its modification time; the output directory must exist
     * first, or createNewFile throws IOException.
     */
    private static File media(String name, long modified) throws IOException {
        File file = new File(CalneLix.OUTPUT_DIR, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsOnlyMediaNewestFirst() throws Exception {
        // Before the output directory exists, the listing is expected to be null, not an empty
        // array.
        assertNull(LoadMedia.getMediaDirectoryFiles());
        new File(CalneLix.OUTPUT_DIR).mkdirs();
        File oldPhoto = media("20260101_100000.jpg", 1000000000000L);
        File video = media("20260301_100000.mp4", 1300000000000L);
        File newPhoto = media("20260201_100000.png", 1200000000000L);
        // The text file and the hidden file carry the newest time of all, so they would lead the
        // list if they were not left out; the directory named folder.jpg must be excluded as well.
        media("notes.txt", 1400000000000L);
        media(".hidden.jpg", 1400000000000L);
        new File(CalneLix.OUTPUT_DIR, "folder.jpg").mkdir();

        File[] files = LoadMedia.getMediaDirectoryFiles();

        assertEquals(3, files.length);
        assertEquals(video, files[0]);
        assertEquals(newPhoto, files[1]);
        assertEquals(oldPhoto, files[2]);
    }

    /** Red edges a sixth of the long side wide around a green middle. */
    private static File image(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // For 400x300, edge is 400 / 8 = 50, so columns 50 to 349 are green: a band 300 wide,
        // exactly the image height, which makes the centred 300x300 square wholly green; the tall
        // case works the same way along rows.
        int edge = Math.max(width, height) / 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean middle = width > height ? x >= edge && x < width - edge : y >= edge && y < height - edge;
                bitmap.setPixel(x, y, middle ? Color.GREEN : Color.RED);
            }
        }
        new File(CalneLix.OUTPUT_DIR).mkdirs();
        File file = new File(CalneLix.OUTPUT_DIR, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy even at quality 100, hence the colour thresholds rather than exact
            // values in assertGreenSquare.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static void assertGreenSquare(Bitmap thumbnail) {
        assertEquals(96, thumbnail.getWidth());
        assertEquals(96, thumbnail.getHeight());
        // The corners are where a crop taken off centre, or a whole image squeezed without
        // cropping, would show red; the centre point checks the middle.
        for (int[] point : new int[][]{{0, 0}, {95, 0}, {0, 95}, {95, 95}, {48, 48}}) {
            int pixel = thumbnail.getPixel(point[0], point[1]);
            assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        }
    }

    @Test
    public void thumbnailsAreTheMiddleSquareOfWideAndTallImages() throws Exception {
        assertGreenSquare(LoadMedia.loadThumbnail(RuntimeEnvironment.getApplication(), image("wide.jpg", 400, 300)));
        assertGreenSquare(LoadMedia.loadThumbnail(RuntimeEnvironment.getApplication(), image("tall.jpg", 300, 400)));
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        // 125 s is 2 min 5 s, so there is no hour field; 3725 s is 1 h 2 min 5 s, which gives all
        // three fields.
        assertEquals("02:05", LoadMedia.parseDuration(125));
        assertEquals("01:02:05", LoadMedia.parseDuration(3725));
        // a video whose metadata holds no duration
        assertEquals(0, LoadMedia.getDuration(new File(CalneLix.OUTPUT_DIR, "20260101_100000.mp4")));
    }
}
