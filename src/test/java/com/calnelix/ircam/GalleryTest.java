/*
 * Robolectric tests of the Gallery activity over three files written into CalneLix.OUTPUT_DIR: a
 * red JPEG, a three-byte PNG that cannot be decoded, and a four-byte MP4 whose duration, size and
 * frames are registered with the shadow metadata retriever. Their modified times set the grid
 * order: video, then broken file, then photo. Thumbnails load on background threads, so setUp and
 * the click, longPress and settle helpers wait until no such thread is alive and then drain the
 * main looper before anything is asserted. Tests drive taps, long presses, the share and delete
 * containers, dialogs and back presses, and check started intents, cell bitmaps and files on disk.
 */
package com.calnelix.ircam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.TestCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** The gallery of saved photos and videos: grid, viewer, selection, delete, share and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * setUp points external storage at this folder's grandparent, so the gallery reads the same
     * folder these files are written into.
     */
    private final File dir = new File(CalneLix.OUTPUT_DIR);
    private final File video = new File(dir, "20260301_100000.mp4");
    private final File broken = new File(dir, "20260201_100000.png");
    /**
     * Grid order comes from the modified times set in setUp, not from these names.
     */
    private final File photo = new File(dir, "20260101_100000.jpg");
    private ActivityController<Gallery> controller;
    private Gallery gallery;
    private GridView grid;
    /**
     * setUp adds an accelerometer to this manager, and the back test reads its registered
     * listeners.
     */
    private final SensorManager sensors =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void setUp() throws Exception {
        // CalneLix.OUTPUT_DIR was fixed by the first test of this JVM: keep external storage there
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400x300 image, so the 96x96 cell asserted later shows the photo was scaled to a
            // square.
            Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            red.eraseColor(0xFFFF0000);
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Three bytes are no valid image, so this file's cell shows the warning icon.
            out.write(new byte[]{1, 2, 3});
        }
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The content is never decoded; metadata and frames come from the shadow retriever,
            // keyed by the absolute path.
            out.write(new byte[]{0, 0, 0, 24});
        }
        // The newest time comes first: video at 1.2e12 goes to position 0, broken file at 1.1e12
        // to 1, and photo at 1.0e12 to 2.
        photo.setLastModified(1000000000000L);
        broken.setLastModified(1100000000000L);
        video.setLastModified(1200000000000L);
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // 62500 is half the 125000 ms duration and 62500000 the same half in microseconds, so a
        // frame request at the midpoint finds a frame in either unit.
        for (long time : new long[]{62500, 62500000}) {
            ShadowMediaMetadataRetriever.addFrame(path, time, frame);
        }

        // native graphics sets up its JNI class references on first use: do that on this thread,
        // not on a thumbnail thread, where it can fail and abort the JVM
        BitmapFactory.decodeFile(photo.getPath()).copyPixelsToBuffer(ByteBuffer.allocate(400 * 300 * 4));
        // Without an accelerometer in the shadow manager there is nothing for the gallery's
        // orientation listener to register on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(Gallery.class,
                new Intent().putExtra("dp", 1f)).setup();
        gallery = controller.get();
        grid = (GridView) gallery.findViewById(R.id.galleryGridView);
        // Cells first show the ic_photo_white placeholder, so the wait lasts until every cell
        // holds its loaded image or the warning icon.
        TestCamera.idleUntil(() -> grid.getChildCount() == 3 && !showsPlaceholder(0)
                && !showsPlaceholder(1) && !showsPlaceholder(2));
        settle();
    }

    @After
    public void tearDown() {
        TestCamera.reset(controller);
    }

    private boolean showsPlaceholder(int position) {
        // TestCamera.imageOf gives the cell's image as a resource id, compared here with the
        // placeholder's id.
        return TestCamera.imageOf((ImageView) grid.getChildAt(position)) == R.drawable.ic_photo_white;
    }

    private Bitmap thumbnail(int position) {
        // Assumes the cell's drawable is a BitmapDrawable; a loaded thumbnail is one.
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(position)).getDrawable()).getBitmap();
    }

    /**
     * Scans the half-open rectangle [left, right) x [top, bottom) for a pixel whose blue byte
     * exceeds 128. Pure red 0xFFFF0000 has blue 0 and never counts, while white text does.
     */
    private static boolean hasWhite(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((bitmap.getPixel(x, y) & 0xFF) > 128) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean loading() {
        // The thumbnail loads run as threads whose class name ends in $DynamicLoadThumbnail, so
        // any live thread of that class means a load is still running.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(
                thread -> thread.getClass().getName().endsWith("$DynamicLoadThumbnail"));
    }

    /** Lets the thumbnail loads end and their images show, as a person's pause between taps does. */
    private static void settle() throws InterruptedException {
        TestCamera.idleUntil(() -> !loading());
        // A finished load posts its image to the main looper, and only this idle puts it into the
        // cell.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int position) throws InterruptedException {
        grid.performItemClick(grid.getChildAt(position), position, 0);
        settle();
    }

    private void longPress(int position) throws InterruptedException {
        // GridView has no perform method for long clicks, so the listener is called directly.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        settle();
    }

    private static Uri contentUri(File file) {
        // The URI that the gallery hands to other apps: the provider authority, the calnelix path
        // segment, then the file name.
        return Uri.parse("content://com.calnelix.ircam.provider/calnelix/" + file.getName());
    }

    private String selected() {
        return ((TextView) gallery.findViewById(R.id.selectedTextView)).getText().toString();
    }

    @Test
    public void gridShowsMediaNewestFirstAndTapOpensAViewer() throws Exception {
        // The video cell keeps the 64-pixel width of the registered frame.
        assertEquals(64, thumbnail(0).getWidth());
        // The frame is all zero, transparent black, so white pixels in the lower right can only
        // come from the drawn duration.
        assertTrue("duration drawn", hasWhite(thumbnail(0), 38, 44, 64, 60));
        assertEquals(R.drawable.ic_warning_white, TestCamera.imageOf((ImageView) grid.getChildAt(1)));
        assertEquals(96, thumbnail(2).getWidth());
        assertEquals(96, thumbnail(2).getHeight());

        click(2);
        // The tap starts a chooser, and the viewer intent sits inside it as EXTRA_INTENT.
        Intent view = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(contentUri(photo), view.getData());
        // The read grant lets the chosen viewer app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        click(0);
        view = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", view.getType());
        assertEquals(contentUri(video), view.getData());
    }

    @Test
    public void selectedMediaAreSharedAndDeletedAfterTheConfirm() throws Exception {
        // shares the video and the photo, then deletes the video alone
        longPress(0);
        // the check mark, a green disc over the top left third
        assertEquals(0xFF2E7D32, thumbnail(0).getPixel(12, 12));
        // Once the long press has started selection, a tap toggles an item instead of opening a
        // viewer.
        click(2);
        assertEquals("2 selected", selected());
        // The check disc scales with the cell: pixel 18,18 lies within the top-left third of a
        // 96-pixel cell, as 12,12 does for the 64-pixel video cell.
        assertEquals(0xFF2E7D32, thumbnail(2).getPixel(18, 18));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.selectedTextView).getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.libraryTextView).getVisibility());

        gallery.findViewById(R.id.shareButtonContainer).performClick();
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The order of the URIs is not fixed, so the checks below use contains.
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.contains(contentUri(video)));
        assertTrue(uris.contains(contentUri(photo)));

        // A second tap on the photo deselects it, leaving the video alone to delete.
        click(2);
        gallery.findViewById(R.id.deleteButtonContainer).performClick();
        // The confirm dialog shows only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 file(s) will be deleted.", shadowOf(confirm).getMessage().toString());
        // The negative button cancels: both files stay on disk.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.exists() && photo.exists());

        gallery.findViewById(R.id.deleteButtonContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete the grid reloads, and settle waits for the new thumbnails.
        settle();

        assertFalse(video.exists());
        assertTrue(broken.exists() && photo.exists());
        assertEquals(2, grid.getAdapter().getCount());
        // Leaving selection after the delete brings the library header back.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.libraryTextView).getVisibility());
        // the photo moved up by one: its cell shows the red photo, not the thumbnail cached for
        // the file that stood there before
        Bitmap moved = thumbnail(1);
        assertNotNull("stale thumbnail", moved);
        int centre = moved.getPixel(48, 48);
        // Red above 200 and green below 60 marks the red photo; the hex value becomes the failure
        // message.
        assertTrue(Integer.toHexString(centre), (centre >> 16 & 0xFF) > 200 && (centre >> 8 & 0xFF) < 60);
    }

    @Test
    public void aRecycledCellShowsOnlyItsNewFile() throws Exception {
        // the video's cell starts a load, and scrolling hands the cell to the photo before the
        // load's image is shown
        ImageView cell = (ImageView) grid.getChildAt(0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
        // The load is waited for, but the looper is not idled, so its image is posted and not yet
        // shown.
        while (loading()) {
            Thread.sleep(5);
        }
        // The same ImageView is handed to position 2, the photo, as a scrolling grid recycles
        // cells.
        grid.getAdapter().getView(2, cell, grid);
        shadowOf(Looper.getMainLooper()).idle();

        // A width of 96 means the photo's thumbnail; the video's pending image would be 64 wide.
        assertEquals(96, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deleteAndShareNeedASelection() throws Exception {
        // With nothing selected this tap must open no dialog; the final asserts check that.
        gallery.findViewById(R.id.deleteButtonContainer).performClick();
        // a quick second tap: the first tap's load has ended, its image not yet shown, and the
        // second tap's load has not saved its own when that image is due
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 0);
        while (loading()) {
            Thread.sleep(5);
        }
        // Deselecting the photo starts the second load.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        // Idling the looper while holding the gallery's thumbnailLock shows the first load's image
        // while any code synchronized on that lock must wait.
        synchronized (ReflectionHelpers.getField(gallery, "thumbnailLock")) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        // Selection stays on with a count of zero after the last item is deselected.
        assertEquals("0 selected", selected());
        gallery.findViewById(R.id.deleteButtonContainer).performClick();
        gallery.findViewById(R.id.shareButtonContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the delete taps nor the share tap produced a dialog or a started activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void backLeavesTheSelectionThenTheGallery() throws Exception {
        longPress(2);

        gallery.onBackPressed();
        settle();
        assertFalse(gallery.isFinishing());
        // The first back leaves selection but keeps the activity, and the redrawn grid still shows
        // the warning icon for the broken file.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.selectedTextView).getVisibility());
        assertEquals(R.drawable.ic_warning_white, TestCamera.imageOf((ImageView) grid.getChildAt(1)));
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // The orientation listener is registered while the gallery runs.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // The second back finishes the gallery and opens the waiting screen, setting its static
        // started flag.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        assertEquals(WaitingForConnection.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(WaitingForConnection.started);
        controller.pause().stop().destroy();
        // Cleared so that tearDown is given null and not this already destroyed controller.
        controller = null;
        // Destroying the gallery must unregister its orientation listener.
        assertTrue("orientation listener left", shadowOf(sensors).getListeners().isEmpty());
    }
}
