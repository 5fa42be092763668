/*
 * Writes bitmaps as quality-100 JPEG files into CalneLix.OUTPUT_DIR. The base name is a timestamp
 * taken when the object is built. A single save adds (n) when the name is taken. A burst numbers
 * its frames _001, _002 and so on, and frame 0 chooses one shared (n) suffix for the whole set.
 * save runs the work on the caller's thread, and after frame 0 is written the UI handler gets
 * UPDATE_IMAGE_THUMBNAIL.
 */
package com.calnelix.mediautils;

import android.graphics.Bitmap;
import android.os.Handler;

import com.calnelix.ircam.CalneLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveImage {
    /**
     * Cleared when the output path cannot be made a directory; run then writes nothing and sends
     * no message.
     */
    private boolean valid = true;
    private File OUTPUT_DIR = new File(CalneLix.OUTPUT_DIR);
    private String fileName;
    private String extension = "jpg";
    private Handler uiHandler;
    private boolean photoBurst;
    private int burstSuffix; // frame 0's i after probing, kept for the later frames

    public SaveImage(Handler handler) {
        this(handler, false);
    }

    public SaveImage(Handler handler, boolean photoBurst) {
        if (!OUTPUT_DIR.exists()) {
            OUTPUT_DIR.mkdirs();
        }
        if (!OUTPUT_DIR.isDirectory()) {
            valid = false;
        }
        this.uiHandler = handler;
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df.format(c.getTime());
        // The base name is fixed at construction, so every frame saved through one instance shares
        // it, down to the second.
        fileName = new File(OUTPUT_DIR, formattedDate).toString();

        this.photoBurst = photoBurst;
    }

    private class SaveImageThread extends Thread {
        private Bitmap saveImage;
        private int index;

        public SaveImageThread(Bitmap image, int index) {
            this.saveImage = image;
            this.index = index;
        }

        @Override
        public void run() {
            if (valid) {
                Bitmap nativeBitmap = Bitmap.createBitmap(saveImage);
                File file;
                FileOutputStream outputStream = null;
                int i = 0;
                if (photoBurst) {
                    if (this.index == 0) {
                        // Only frame 0 probes for a free name; later frames take the suffix it
                        // found. For example, after probing, frame 0 may end up as base(0)_001.jpg
                        // and frame 1 as base(0)_002.jpg.
                        file = new File(fileName + "_" + String.format("%03d", index + 1) + "." + extension);
                        // Each taken name moves to the next (i) candidate. i ends one past the
                        // last (n) tried, and 0 means there was no clash.
                        while (file.exists()) {
                            file = new File(fileName + "(" + i + ")_" + String.format("%03d", index + 1) + "." + extension);
                            i++;
                        }
                        burstSuffix = i;
                    }
                    // Frames after 0 reuse the value that frame 0 stored, so frame 0 must be saved
                    // first. Because i counts probes, the name uses i−1: i=1 maps to base(0)_NNN.
                    i = burstSuffix;
                    if (i == 0) {
                        file = new File(fileName + "_" + String.format("%03d", index + 1) + "." + extension);
                    } else {
                        file = new File(fileName + "(" + (i - 1) + ")_" + String.format("%03d", index + 1) + "." + extension);
                    }
                } else {
                    file = new File(fileName + "." + extension);
                    // Single saves try base.jpg, then base(0).jpg, base(1).jpg and so on until a
                    // free name is found.
                    while (file.exists()) {
                        file = new File(fileName + "(" + i + ")." + extension);
                        i++;
                    }
                }
                try {
                    outputStream = new FileOutputStream(file.toString());
                    // The data is always JPEG at quality 100, whatever the extension field holds.
                    nativeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } catch (Exception e) {
                    // A write failure is only printed. The thumbnail message below is still sent
                    // for frame 0.
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (this.index == 0) {
                    // tell the UI that the image was saved
                    uiHandler.sendEmptyMessage(CalneLix.UPDATE_IMAGE_THUMBNAIL);
                }
            }
        }
    }

    public void save(Bitmap image, int index) {
        SaveImageThread saveImageThread = new SaveImageThread(image, index);
        // Calling run instead of start keeps the write on the caller's thread. Saves made in order
        // from one thread therefore finish in order, which the burst suffix hand-off depends on.
        saveImageThread.run();
    }
}
