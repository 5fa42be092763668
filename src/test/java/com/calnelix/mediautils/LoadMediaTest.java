package com.calnelix.mediautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnelix.ircam.CalneLix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoadMediaTest {
    private static File media(String name, long modified) throws IOException {
        File file = new File(CalneLix.OUTPUT_DIR, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsOnlyMediaNewestFirst() throws Exception {
        assertNull(LoadMedia.getMediaDirectoryFiles());
        new File(CalneLix.OUTPUT_DIR).mkdirs();
        File oldPhoto = media("20260101_100000.jpg", 1000000000000L);
        File video = media("20260301_100000.mp4", 1300000000000L);
        File newPhoto = media("20260201_100000.png", 1200000000000L);
        media("notes.txt", 1400000000000L);
        media(".hidden.jpg", 1400000000000L);
        new File(CalneLix.OUTPUT_DIR, "folder.jpg").mkdir();

        File[] files = LoadMedia.getMediaDirectoryFiles();

        assertEquals(3, files.length);
        assertEquals(video, files[0]);
        assertEquals(newPhoto, files[1]);
        assertEquals(oldPhoto, files[2]);
    }
}
