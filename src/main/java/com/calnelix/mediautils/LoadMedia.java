/*
 * Media helpers for the files in CalneLix.OUTPUT_DIR. The listing keeps what MediaFileFilter
 * accepts and sorts it newest first by modification time. Thumbnails come from the MediaStore when
 * the file is indexed there, or else are built from the file itself. getType classifies by the
 * lowercase extensions png, jpg and mp4. getDuration and parseDuration turn a video's length into
 * whole seconds and then into an mm:ss or hh:mm:ss label.
 */
package com.calnelix.mediautils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.calnelix.ircam.CalneLix;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class LoadMedia {
    /**
     * Codes returned by getType; any other extension yields -1.
     */
    public static int TYPE_IMAGE = 0;
    public static int TYPE_VIDEO = 1;

    public static File[] getMediaDirectoryFiles() {
        final File mediaDirectory = new File(CalneLix.OUTPUT_DIR);
        // listFiles returns null when the directory is missing or cannot be listed, and that null
        // is passed on to the caller unchanged.
        final File[] files = mediaDirectory.listFiles(new MediaFileFilter());

        // order by date descending
        if (files != null && files.length > 0) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File f1, final File f2) {
                    // Comparing f2 to f1, reversing the usual order, puts the most recently
                    // modified file first.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
        }
        return files;
    }

    public static Bitmap loadThumbnail(Context ctx, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        ContentResolver contentResolver = ctx.getContentResolver();
        Bitmap resultImage;
        // The matching is case-sensitive, so only lowercase png and jpg take the image path, and
        // only mp4 takes the video path.
        if (extension.equals("png") || extension.equals("jpg")) { // image
            // Looks up the MediaStore row whose DATA column equals the absolute path, so the
            // system's cached micro thumbnail can be reused by its _ID.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                resultImage = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                return resultImage;
            }
            if (cursor != null) {
                cursor.close();
            }
            // Fallback for images not in the MediaStore: decode the full file, then scale and crop
            // it to a 96×96 square.
            Bitmap originalImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (originalImage != null) {
                int THUMBSIZE = 96;
                int resizedWidth = THUMBSIZE;
                int resizedHeight = THUMBSIZE;
                // The shorter side is scaled to 96 and the other keeps the aspect ratio. For
                // example, 320×240 gives width 320×(96/240)=128 and height 96.
                if (originalImage.getWidth() > originalImage.getHeight()) {
                    resizedWidth = (int) (originalImage.getWidth() * ((float) THUMBSIZE / originalImage
                            .getHeight()));
                } else {
                    resizedHeight = (int) (originalImage.getHeight() * ((float) THUMBSIZE / originalImage
                            .getWidth()));
                }
                Bitmap resizedImage = Bitmap.createScaledBitmap(originalImage, resizedWidth,
                        resizedHeight, false);
                // The crop is taken from the centre of the longer side. In the 128×96 case, x
                // starts at (128−96)/2=16, which leaves a 96×96 square.
                if (resizedWidth > resizedHeight) {
                    resultImage = Bitmap.createBitmap(resizedImage, (resizedWidth - THUMBSIZE) / 2, 0,
                            THUMBSIZE, THUMBSIZE);
                } else {
                    resultImage = Bitmap.createBitmap(resizedImage, 0, (resizedHeight - THUMBSIZE) / 2,
                            THUMBSIZE, THUMBSIZE);
                }
                return resultImage;
            }
        } else if (extension.equals("mp4")) {
            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                resultImage = MediaStore.Video.Thumbnails.getThumbnail(
                        contentResolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                return resultImage;
            }
            // For videos not in the MediaStore, a micro-sized frame thumbnail is generated
            // straight from the file.
            resultImage = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            return resultImage;
        }
        // Reached for other extensions, or when an image could not be decoded.
        return null;
    }

    public static int getType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension.equals("png") || extension.equals("jpg")) { // image
            return TYPE_IMAGE;
        } else if (extension.equals("mp4")) { // video
            return TYPE_VIDEO;
        }
        return -1;
    }

    public static long getDuration(File file) {
        int type = getType(file);
        long duration = 0;
        if (type == TYPE_VIDEO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            // The duration metadata is a string of milliseconds, or null when the key is absent.
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                retriever.release();
            } catch (IOException e) {
            }
            // Milliseconds to whole seconds, truncated; a video without the duration key counts 0.
            duration = time == null ? 0 : Long.parseLong(time) / 1000;
        }
        return duration;
    }

    public static String parseDuration(long duration) {
        // duration is a long, so the division already truncates. For example, 3725 gives 1 hour,
        // 125 minutes remainder → 2 minutes, and 5 seconds, formatted as 01:02:05, while 125
        // formats as 02:05.
        int hours = (int) Math.floor(duration / 3600);
        duration = duration % 3600;
        int minutes = (int) Math.floor(duration / 60);
        duration = duration % 60;
        int seconds = (int) duration;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }
}
