/*
 * Runs the live camera screen: it shows a preview from a CameraView and lets the user take single
 * photos, timed photo bursts and video recordings, with the controls laid out for the current
 * display rotation. The activity handles the lifecycle, swipe and pinch gestures and the moves to
 * other screens. The inner CalneLixUIControl holds all capture state (mode, crop offsets, zoom,
 * timers), and its nested CalneLixUILayout rebuilds layout params for each rotation. Work started
 * on Timer threads (recording clock, indicator blink, burst captures) reaches the views only by
 * posting message codes to uiHandler on the main looper, which also gets IR state, battery level
 * and USB error codes from the camera view. The screen is only built when the launch intent
 * carries started and DataReceiver.getCalneLix returns non-null; otherwise it moves to the splash
 * screen, and a USB detach while resumed moves it to the waiting screen.
 */
package com.calnelix.ircam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelix.camera.CameraView;
import com.calnelix.core.DataReceiver;
import com.calnelix.core.GrayScaleToBitmap;
import com.calnelix.core.GrayScaleToBitmapCallback;
import com.calnelix.mediautils.LoadMedia;
import com.calnelix.mediautils.RecordConfig;
import com.calnelix.mediautils.SaveImage;
import com.calnelix.utils.Resource;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class CalneLix extends Activity {
    private static final String TAG = "CalneLix";

    //Handler message
    public static final int UPDATE_RECORDING_INDICATOR = 1006;
    /**
     * These codes share one switch in uiHandler with DataReceiver.IR_STATE, BATTERY_LEVEL and
     * USB_ERR, so each must differ from those values; a duplicate case label would not compile.
     */
    public static final int UPDATE_TIMER = 1005;
    public static final int UPDATE_PHOTO_BURST_COUNTER = 1008;
    public static final int SHOW_PHOTO_BURST_COUNTER = 1009;
    public static final int HIDE_PHOTO_BURST_COUNTER = 1010;
    public static final int UPDATE_IMAGE_THUMBNAIL = 1007;

    //Output directory
    public static final String OUTPUT_DIR = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM) + "/calnelix";

    /**
     * Milliseconds between burst captures after the first one, which fires 500 ms after the press;
     * at 125 ms a held button takes about eight frames per second.
     */
    private static final int PHOTO_BURST_INTERVAL = 125;

    /**
     * When true, onCreate and onResume build and keep the screen without a DataReceiver result,
     * and the preview and recording calls on the camera view are skipped; photo capture still asks
     * the camera view for a frame.
     */
    private boolean debugWithoutCalnelix = false;

    private Display display;

    /**
     * Display density, set in onCreate before the UI control is built; the layout sizes multiply
     * dp values by it, so with a density of 2 the 120 dp control bar becomes 240 px. It is also
     * passed on to the gallery screen.
     */
    private float dp;

    private Resource resource;

    private CalneLixUIControl uiControl;

    /**
     * Non-null only between its registration in onResume and its removal in onPause, which is why
     * onPause checks for null before unregistering.
     */
    private BroadcastReceiver mUsbReceiver = null;

    /**
     * Static so other screens can see it; set from the launch intent's started extra, and cleared
     * both in onDestroy and when leaving for the waiting screen.
     */
    public static boolean started;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        started = getIntent().getBooleanExtra("started", false);

        // The full screen is built only when the intent says started and DataReceiver.getCalneLix
        // returns non-null, or the debug flag is set; otherwise uiControl stays null and the
        // activity hands over to the splash screen.
        if((started && DataReceiver.getCalneLix(this) != null) || this.debugWithoutCalnelix){
            this.display = getWindowManager().getDefaultDisplay();

            this.dp = getResources().getDisplayMetrics().density;

            // Full sensor orientation lets the display rotate to all four rotations, which the
            // layout code handles as cases 0 to 3; the jump-cut animation swaps the frame at once
            // instead of animating the rotation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            getWindow().setAttributes(layoutParams);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // Keep screen on.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Must come before the UI control is created and initialised, because getViews looks
            // up every widget in this layout.
            setContentView(R.layout.main);

            this.resource = new Resource(this);

            // Built after dp is set, because the constructor creates CalneLixUILayout, whose
            // dimension fields multiply dp when they are initialised; init then wires the views,
            // orientation listener and crop offsets.
            this.uiControl = new CalneLixUIControl();
            this.uiControl.init();

            // Created only on this branch, so onTouchEvent relies on the full screen having been
            // built.
            this.mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        } else {
            changeToSplashScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared so a later launch without the started extra is not taken as already connected.
        started = false;

        this.mScaleDetector = null;

        // uiControl is null when onCreate took the splash branch; clean stops recording and
        // preview, disables the orientation listener, unregisters the handler and releases the
        // shutter sound.
        if(this.uiControl != null){
            this.uiControl.clean();
            this.uiControl = null;
        }

        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume because the device may have gone while the screen was
        // paused; in that case no receiver is registered, so onPause has nothing to remove.
        if(DataReceiver.getCalneLix(this) == null && !this.debugWithoutCalnelix) {
            this.mUsbReceiver = null;
            changeToSplashScreen();
        }else{
            // Registered for as long as the activity is resumed; a detach while the screen is
            // showing moves straight to the waiting screen.
            this.mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        synchronized (this) {
                            changeToWaitingForConnection();
                        }
                    }
                }
            };
            registerReceiver(this.mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

            // Resuming re-reads the display rotation, since it may have changed while paused, and
            // restarts the preview that pause stopped.
            this.uiControl.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any recording and the preview before the receiver is removed.
        if(this.uiControl != null) {
            this.uiControl.pause();
        }

        if(this.mUsbReceiver != null) {
            unregisterReceiver(this.mUsbReceiver);
            this.mUsbReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While recording, back only stops the recording; a second back press then leaves the
        // screen.
        if(this.uiControl.isRecording()){
            this.uiControl.stopRecord();
        }else{
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // Let the ScaleGestureDetector inspect all events.
        this.mScaleDetector.onTouchEvent(touchEvent);

        // The swipe check is skipped during a pinch and for 200 ms after its last scale step, so a
        // two-finger zoom does not also swap modes or toggle icons.
        boolean returnValue;

        if(!this.isZooming) {
            returnValue = this.detectSwipeToChangeMode(touchEvent);
        }else{
            returnValue = false;
        }

        // When no swipe is taken, the event goes to the default activity handling.
        if(!returnValue){
            returnValue = super.onTouchEvent(touchEvent);
        }

        return returnValue;
    }

    /**
     * Bound to the main looper so the Timer threads and the camera view can trigger UI changes,
     * which Android allows only on the main thread; each case just calls the matching uiControl
     * method.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_RECORDING_INDICATOR:
                    uiControl.updateRecordingIndicator();
                    break;
                case UPDATE_TIMER:
                    uiControl.updateTimer();
                    break;
                case UPDATE_PHOTO_BURST_COUNTER:
                    uiControl.updatePhotoBurstCounter();
                    break;
                case SHOW_PHOTO_BURST_COUNTER:
                    uiControl.showPhotoBurstCounter();
                    break;
                case HIDE_PHOTO_BURST_COUNTER:
                    uiControl.hidePhotoBurstCounter();
                    break;
                case UPDATE_IMAGE_THUMBNAIL:
                    uiControl.updateThumbnailImage();
                    break;
                // The camera's messages come through the camera view, with the new value in arg1.
                case DataReceiver.IR_STATE:
                    uiControl.updateIrState(msg.arg1);
                    break;
                case DataReceiver.BATTERY_LEVEL:
                    uiControl.updateBatteryLevel(msg.arg1);
                    break;
                case DataReceiver.USB_ERR:
                    Toast.makeText(getApplicationContext(), "USB init error!",
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            // Passed on to the base handler after each case, including the unknown codes that fall
            // to default.
            super.handleMessage(msg);
        }
    };

    //swipe to change mode begin
    private float x1, x2;
    /**
     * Start and end points of a touch in pixels; only the axis used for the current rotation is
     * written on down and read on up.
     */
    private float y1, y2;
    /**
     * Distance in pixels that a touch must travel along the measured axis before it counts as a
     * swipe rather than a tap.
     */
    private static final int MIN_SWIPE_DISTANCE = 200;

    /**
     * Returns true only when the touch ended a swipe that changed mode, so the caller skips
     * default handling; down and move always return false. For example, at rotation 0 in photo
     * mode, a down at x=600 and an up at x=350 give deltaX=-250, which is past 200 and leftward,
     * so the mode swaps to video. Any up that does not swap modes, a plain tap included, toggles
     * the icons instead.
     */
    private boolean detectSwipeToChangeMode(final MotionEvent ev){
        boolean returnValue = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Rotations 0 and 2 measure horizontal travel and 1 and 3 vertical travel, so the
                // gesture follows the way the screen is turned.
                if(uiControl.getOrientation() % 2 == 0) {
                    x1 = ev.getX();
                }else{
                    y1 = ev.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if(uiControl.getOrientation() % 2 == 0) {
                    x2 = ev.getX();
                    float deltaX = x2 - x1;
                    if (Math.abs(deltaX) > MIN_SWIPE_DISTANCE) {
                        // Only the swipe direction that leads to the other mode counts; a leftward
                        // swipe in video mode, for instance, is ignored.
                        if(uiControl.getCurrentMode() == CalneLixUIControl.PHOTO_MODE && deltaX < 0){
                            uiControl.swapMode();
                            returnValue = true;
                        }else if(uiControl.getCurrentMode() == CalneLixUIControl.VIDEO_MODE && deltaX > 0){
                            uiControl.swapMode();
                            returnValue = true;
                        }
                    }
                }else{
                    y2 = ev.getY();
                    float deltaY = y2 - y1;
                    if (Math.abs(deltaY) > MIN_SWIPE_DISTANCE) {
                        // With the screen turned, downward travel leaves photo mode and upward
                        // travel leaves video mode.
                        if(uiControl.getCurrentMode() == CalneLixUIControl.PHOTO_MODE && deltaY > 0){
                            uiControl.swapMode();
                            returnValue = true;
                        }else if(uiControl.getCurrentMode() == CalneLixUIControl.VIDEO_MODE && deltaY < 0){
                            uiControl.swapMode();
                            returnValue = true;
                        }
                    }
                }
                // Reached for taps and for swipes that were too short or in the wrong direction;
                // swapIconVisibility only acts in photo mode.
                if(!returnValue){
                    uiControl.swapIconVisibility();
                }
                break;
        }

        return returnValue;
    }
    //swipe to change mode end

    //zoom begin
    private Timer zoomLockTimer;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Set on the detector's callback and cleared by a Timer task 200 ms later; while true,
     * onTouchEvent skips swipe detection.
     */
    private boolean isZooming = false;

    /**
     * Passes each pinch step to the UI control as a ratio, which multiplies into the current zoom
     * there.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean returnValue = true;

            // A factor of exactly 1 means the span did not change, so nothing is applied and the
            // event is not consumed.
            if(detector.getScaleFactor() != 1F) {
                uiControl.scaleFactorDelta(detector.getScaleFactor());

                // Cancelling the previous timer restarts the 200 ms window from the latest scale
                // step, so isZooming only drops after the fingers stop changing span.
                if(zoomLockTimer != null){
                    zoomLockTimer.cancel();
                }

                isZooming = true;
                zoomLockTimer = new Timer();
                zoomLockTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isZooming = false;
                    }
                }, 200);
            }else{
                // Returning false keeps the detector's previous span, so small changes can
                // accumulate into a factor other than 1 on later events.
                returnValue = false;
            }

            return returnValue;
        }
    }
    //zoom end

    private void changeToSplashScreen(){
        // Splash is entered without the fade animation, unlike the other moves.
        Intent intent = new Intent(this, SplashScreen.class);
        this.changeToNextScreen(intent, false);
    }

    /**
     * Marks the waiting screen as started and this one as not started before leaving, so both
     * static flags agree.
     */
    private void changeToWaitingForConnection(){
        Intent intent = new Intent(this, WaitingForConnection.class);
        WaitingForConnection.started = true;
        started = false;
        this.changeToNextScreen(intent, true);
    }

    private void changeToGallery(){
        // The gallery receives the density as the dp extra.
        Intent intent = new Intent(this, Gallery.class);
        intent.putExtra("dp", this.dp);
        this.changeToNextScreen(intent, true);
    }

    private void changeToTermsOfUse(){
        Intent intent = new Intent(this, TermsOfUse.class);
        this.changeToNextScreen(intent, true);
    }

    /**
     * The current activity is finished before the next starts, so each move replaces this screen
     * rather than stacking on it; the fade pair is applied only when doAnimation is true.
     */
    private void changeToNextScreen(Intent intent, boolean doAnimation){
        finish();

        if (doAnimation) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }

        startActivity(intent);
    }

    /**
     * Owns the capture state and all widget updates; every method that touches views must run on
     * the main thread, which is why timer tasks here only change fields and post message codes.
     */
    private class CalneLixUIControl {
        private CameraView mCameraView;
        private ImageView mRecordButton;
        private TextView mPhotoTextView;
        private TextView mVideoTextView;
        private TextView mRecordTimer;
        private TextView mPhotoBurstCounter;
        private ImageView mIrIndicator;
        private ImageView mBatteryLevel;
        private ImageView mRecordingIndicator;
        private RelativeLayout mMuteMicContainer;
        private ImageView mMuteMic;
        private RelativeLayout mFisheyeContainer;
        private ImageView mFisheye;
        private ImageView mThumbnailImage;
        private RelativeLayout mTermsOfUseContainer;
        private RelativeLayout mControlPanel;

        /**
         * Converts the camera view's grey-scale frame into a Bitmap and calls back with it; used
         * for both single photos and burst frames.
         */
        private GrayScaleToBitmap grayScaleToBitmap;
        /**
         * Plays the shutter click for single photos only; released in clean.
         */
        private MediaActionSound shutter;

        /**
         * Nine images indexed by level / 1.875 rounded down: level 15 gives index 8 and level 7
         * gives 3.73, so index 3. Levels 0 to 16 stay inside the array.
         */
        private final int[] batteryImages = new int[]{
                R.drawable.battery_level_0,
                R.drawable.battery_level_1,
                R.drawable.battery_level_2,
                R.drawable.battery_level_3,
                R.drawable.battery_level_4,
                R.drawable.battery_level_5,
                R.drawable.battery_level_6,
                R.drawable.battery_level_7,
                R.drawable.battery_level_8
        };

        /**
         * Both recording timers are created in startRecord and cancelled in stopRecord.
         */
        private Timer videoRecordTimer;
        private Timer videoRecordIndicatorTimer;

        /**
         * The burst timer is created on each press of the record button in photo mode and
         * cancelled by stopPhotoBurst.
         */
        private Timer photoBurstTimer;
        /**
         * Index for each burst image, incremented as each frame's bitmap is saved and reset to 0
         * when the burst ends.
         */
        private int photoBurstCounter;

        private OrientationEventListener orientationEventListener;
        /**
         * Display rotation from 0 to 3, read in initOrientation and resetOrientation; it drives
         * the layout, the swipe axis, the recording config and the capture orientation.
         */
        private int orientation;

        /**
         * Crop margins in source pixels taken off each side in normal mode; fisheye mode sets both
         * to 0 so the full frame is used.
         */
        public static final int NORMAL_MODE_X_OFFSET = 128;
        public static final int NORMAL_MODE_Y_OFFSET = 72;

        public static final int FISHEYE_MODE_X_OFFSET = 0;
        public static final int FISHEYE_MODE_Y_OFFSET = 0;

        private int xOffset = NORMAL_MODE_X_OFFSET;
        private int yOffset = NORMAL_MODE_Y_OFFSET;

        /**
         * Zoom kept between 1 and 5; it shrinks the crop in takePicture and is pushed to the
         * camera view for the preview.
         */
        private float mScaleFactor = 1;

        /**
         * Starts at 0, so a first IR report of 0 leaves the image from the layout unchanged.
         */
        private int currentIrState = 0;
        /**
         * Starts at 15, so a first battery report of 15 leaves the image from the layout
         * unchanged.
         */
        private int currentBatteryLevel = 15;

        /**
         * Switches between PHOTO_MODE and VIDEO_MODE through swapMode; a burst timer task sets
         * PHOTO_BURST_MODE and stopPhotoBurst sets PHOTO_MODE back.
         */
        private int currentMode;

        public static final int PHOTO_MODE = 0;
        public static final int VIDEO_MODE = 1;
        public static final int PHOTO_BURST_MODE = 2;

        /**
         * Seconds recorded, ticked by the record timer and shown through parseDuration.
         */
        private int videoRecordCounter;

        private boolean micMute;
        private boolean fisheyeMode;
        private boolean iconHidden;
        private boolean recordingIndicatorVisible;
        /**
         * Set on each record click and cleared 1 s after a start or stop, so a quick double tap
         * cannot start and stop at once.
         */
        private boolean recordButtonLock;
        private boolean recordStarted;

        private CalneLixUILayout uiLayout;

        /**
         * Only builds state and helpers; views are not touched until init runs after
         * setContentView.
         */
        public CalneLixUIControl() {
            this.recordStarted = false;
            this.recordButtonLock = false;
            this.recordingIndicatorVisible = false;
            this.iconHidden = false;
            this.fisheyeMode = false;
            this.micMute = false;

            this.currentMode = PHOTO_MODE;

            this.uiLayout = new CalneLixUILayout();

            this.grayScaleToBitmap = new GrayScaleToBitmap();
            this.shutter = new MediaActionSound();
        }

        /**
         * Views must be found before initViews wires them, and initOrientation calls
         * resetOrientation, which uses the camera view and the layout, so this order is required.
         */
        public void init(){
            this.getViews();
            this.initViews();

            this.initOrientation();

            this.resetOffset();
        }

        /**
         * Stops capture first so no recording or preview outlives the views, then disables the
         * orientation listener, unregisters uiHandler and releases the shutter sound.
         */
        public void clean(){
            this.pause();

            this.deinitOrientation();
            this.deinitViews();
            this.shutter.release();
        }

        /**
         * Re-reads the rotation, which may have changed while the screen was paused, before
         * restarting the preview.
         */
        public void resume(){
            this.resetOrientation();

            if(!debugWithoutCalnelix) {
                this.mCameraView.startCalnelixPreview();
            }
        }

        /**
         * Stops any recording, with its timers, before stopping the preview, so recording is never
         * left running without a preview.
         */
        public void pause(){
            if(this.isRecording()) {
                this.stopRecord();
            }
            if(this.mCameraView != null && !debugWithoutCalnelix) {
                this.mCameraView.stopRecord();
                this.mCameraView.stopCalnelixPreview();
            }
        }

        /**
         * Called when the orientation listener sees a new display rotation; the camera view gets
         * the new value and all widgets are placed again.
         */
        public void resetOrientation(){
            this.orientation = display.getRotation();
            this.mCameraView.setOrientation(this.orientation);

            this.updateLayout();
        }

        /**
         * Pushes the current crop margins to the camera view; called at init and after each
         * fisheye toggle.
         */
        public void resetOffset(){
            this.mCameraView.setOffset(this.xOffset, this.yOffset);
        }

        /**
         * Zoom goes back to 1 whenever the crop margins change, so an old zoom is not applied to a
         * different frame size.
         */
        public void resetScaleFactor(){
            this.mScaleFactor = 1;
            this.mCameraView.setScaleFactor(this.mScaleFactor);
        }

        public void updateLayout(){
            this.updateLayout(false);
        }

        /**
         * Passing true only re-places and recolours the photo and video labels, which is all a
         * mode change alters.
         */
        public void updateLayout(boolean controlPanelOnly){
            if(controlPanelOnly) {
                this.uiLayout.updateControlPanel();
            }else{
                this.uiLayout.update();
            }
        }

        /**
         * Only states 1 and 0 change the image; any other value is stored but leaves the current
         * image.
         */
        public void updateIrState(int newIrState){
            if(this.currentIrState != newIrState) {
                this.currentIrState = newIrState;
                if (this.currentIrState == 1) {
                    this.mIrIndicator.setImageResource(R.drawable.ir_indicator_on);
                    this.mIrIndicator.invalidate();
                } else if (this.currentIrState == 0) {
                    this.mIrIndicator.setImageResource(R.drawable.ir_indicator_off);
                    this.mIrIndicator.invalidate();
                }
            }
        }

        public void updateBatteryLevel(int newBatteryLevel){
            if(this.currentBatteryLevel != newBatteryLevel) {
                this.currentBatteryLevel = newBatteryLevel;
                // Maps the level onto the nine battery images: 15 / 1.875 = 8 selects the last
                // image and 0 selects the first.
                this.mBatteryLevel.setImageResource(this.batteryImages[(int) Math.floor(
                        this.currentBatteryLevel / 1.875)]);
                this.mBatteryLevel.invalidate();
            }
        }

        public void updatePhotoBurstCounter(){
            this.mPhotoBurstCounter.setText(Integer.toString(this.photoBurstCounter));
        }

        /**
         * Scans the media files in the order LoadMedia returns them and shows the first one for
         * which a thumbnail loads. When no file yields one, the view is hidden; when the folder
         * list is null or empty, nothing changes, so a thumbnail already shown stays.
         */
        public void updateThumbnailImage(){
            Bitmap lastImage = null;
            File[] mediaFiles = LoadMedia.getMediaDirectoryFiles();
            if(mediaFiles != null && mediaFiles.length > 0) {
                for (int i = 0; lastImage == null && i < mediaFiles.length; i++) {
                    lastImage = LoadMedia.loadThumbnail(CalneLix.this, mediaFiles[i]);
                }

                if (lastImage == null) {
                    this.mThumbnailImage.setVisibility(View.GONE);
                } else {
                    this.mThumbnailImage.setVisibility(View.VISIBLE);
                    this.mThumbnailImage.setImageBitmap(lastImage);
                }

                this.mThumbnailImage.invalidate();
            }
        }

        /**
         * With the counter at 65 this shows the formatted duration of 65 seconds.
         */
        public void updateTimer(){
            String time = LoadMedia.parseDuration(this.videoRecordCounter);
            this.mRecordTimer.setText(time);
        }

        /**
         * Reads the flag toggled by the indicator timer; INVISIBLE keeps the indicator's space in
         * the layout so nearby widgets do not shift while it blinks.
         */
        public void updateRecordingIndicator(){
            if(this.recordingIndicatorVisible){
                this.mRecordingIndicator.setVisibility(View.VISIBLE);
            }else{
                this.mRecordingIndicator.setVisibility(View.INVISIBLE);
            }
        }

        public void showPhotoBurstCounter(){
            this.mPhotoBurstCounter.setVisibility(View.VISIBLE);
        }

        public void hidePhotoBurstCounter(){
            this.mPhotoBurstCounter.setVisibility(View.INVISIBLE);
        }

        public void startRecord(){
            // The output size passed on is the source minus both crop margins, cropped height
            // first and cropped width second; for a 1280-wide source with the normal x margin of
            // 128, the width is 1280 - 256 = 1024. The rotation and mute flag are captured here,
            // so later changes do not affect this recording.
            RecordConfig recordConfig = new RecordConfig(
                    OUTPUT_DIR,
                    (mCameraView.getSourceHeight() - yOffset * 2), (mCameraView.getSourceWidth() - xOffset * 2),
                    25,
                    2000000,
                    this.orientation,
                    this.micMute);

            // The counter and display are reset before the timers start, so the clock shows zero
            // until the first tick one second later.
            this.videoRecordCounter = 0;
            uiHandler.sendEmptyMessage(UPDATE_TIMER);

            this.videoRecordTimer = this.createRecordTimer();
            this.videoRecordIndicatorTimer = this.createRecordIndicatorTimer();

            // The UI switches to recording and recordStarted is set before the camera starts, so
            // isRecording is true for the whole capture.
            this.startRecordChangeUI();

            this.recordStarted = true;

            if(!debugWithoutCalnelix) {
                this.mCameraView.startRecord(recordConfig);
            }

            // Schedules the lock set by the click listener to be cleared after 1 s.
            this.recordButtonTemporaryLock();
        }

        /**
         * Also called from onBackPressed and pause. Cancelling both timers first stops further
         * tick and blink messages; the indicator is then forced hidden, because the blink timer
         * may have left it visible.
         */
        public void stopRecord(){
            this.stopRecordChangeUI();

            this.videoRecordTimer.cancel();
            this.videoRecordIndicatorTimer.cancel();

            this.videoRecordCounter = 0;
            uiHandler.sendEmptyMessage(UPDATE_TIMER);
            this.recordingIndicatorVisible = false;
            uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);

            // Restores the semi-transparent bar background that startRecordChangeUI made
            // transparent.
            int controlButtonLayoutColor = resource.getColor(R.color.black_30_percentage_transparent);
            this.mControlPanel.setBackgroundColor(controlButtonLayoutColor);

            this.recordStarted = false;

            if(!debugWithoutCalnelix) {
                this.mCameraView.stopRecord();
            }

            // Refreshed right away so the thumbnail can show the new recording.
            this.updateThumbnailImage();
            this.recordButtonTemporaryLock();
        }

        /**
         * Ignored while recording; any mode other than PHOTO_MODE, burst included, goes back to
         * photo.
         */
        public void swapMode(){
            if(!this.isRecording()) {
                if (this.currentMode == PHOTO_MODE) {
                    this.currentMode = VIDEO_MODE;
                } else {
                    this.currentMode = PHOTO_MODE;
                }

                this.changeMode(this.currentMode);
            }
        }

        /**
         * Expects currentMode to be set already, since updateLayout(true) reads it to colour and
         * place the labels.
         */
        public void changeMode(int mode){
            if(!this.isRecording()) {
                switch (mode) {
                    case PHOTO_MODE:
                        this.mRecordButton.setImageResource(R.drawable.take_photo_button_selector);
                        this.mRecordTimer.setVisibility(View.INVISIBLE);
                        this.mMuteMic.setVisibility(View.INVISIBLE);
                        // Flipping iconHidden and then calling swapIconVisibility flips it back,
                        // so the net effect is to re-apply the current hidden state: if icons were
                        // hidden, iconHidden becomes false, then swapIconVisibility sees false,
                        // sets true and hides them again.
                        this.iconHidden = !this.iconHidden;
                        this.swapIconVisibility();
                        break;
                    // Video mode always shows the status icons, but iconHidden is left as it was,
                    // so going back to photo mode restores the user's choice.
                    case VIDEO_MODE:
                        this.mRecordButton.setImageResource(R.drawable.record_video_button_selector);
                        this.videoRecordCounter = 0;
                        this.updateTimer();
                        this.mRecordTimer.setVisibility(View.VISIBLE);
                        this.mMuteMic.setVisibility(View.VISIBLE);
                        this.mIrIndicator.setVisibility(View.VISIBLE);
                        this.mFisheye.setVisibility(View.VISIBLE);
                        this.mBatteryLevel.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                this.updateLayout(true);
            }
        }

        public void swapFisheyeMode(){
            // Blocked in photo mode while the icons are hidden, since the fisheye icon is then
            // GONE.
            if(!(this.currentMode == PHOTO_MODE && this.iconHidden)) {
                if (this.fisheyeMode) {
                    this.xOffset = NORMAL_MODE_X_OFFSET;
                    this.yOffset = NORMAL_MODE_Y_OFFSET;

                    this.mFisheye.setImageResource(R.drawable.fisheye_off);

                    this.fisheyeMode = false;
                } else {
                    this.xOffset = FISHEYE_MODE_X_OFFSET;
                    this.yOffset = FISHEYE_MODE_Y_OFFSET;

                    this.mFisheye.setImageResource(R.drawable.fisheye_on);

                    this.fisheyeMode = true;
                }

                this.mFisheye.invalidate();

                // The new margins go to the camera view and zoom resets to 1, so preview and
                // captures change framing together.
                this.resetOffset();
                this.resetScaleFactor();
            }
        }

        /**
         * Only photo mode lets a tap hide the status icons; GONE removes them from the layout
         * entirely.
         */
        public void swapIconVisibility(){
            if(this.getCurrentMode() == PHOTO_MODE) {
                if (this.iconHidden) {
                    this.iconHidden = false;

                    this.mIrIndicator.setVisibility(View.VISIBLE);
                    this.mFisheye.setVisibility(View.VISIBLE);
                    this.mBatteryLevel.setVisibility(View.VISIBLE);
                } else {
                    this.iconHidden = true;

                    this.mIrIndicator.setVisibility(View.GONE);
                    this.mFisheye.setVisibility(View.GONE);
                    this.mBatteryLevel.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Each pinch step multiplies the zoom; for example 4.0 × 1.5 = 6.0 is clamped to 5.0, and
         * 1.2 × 0.5 = 0.6 is raised to 1.0.
         */
        public void scaleFactorDelta(float delta){
            this.mScaleFactor *= delta;
            this.mScaleFactor = Math.max(1, Math.min(mScaleFactor, 5.0f));
            this.mCameraView.setScaleFactor(this.mScaleFactor);
        }

        public int getCurrentMode(){
            return this.currentMode;
        }

        public int getOrientation(){
            return this.orientation;
        }

        public boolean isRecording(){
            return this.recordStarted;
        }

        private class CalneLixUILayout {
            /**
             * All sizes are dp values times the density, fixed when the layout object is created
             * in the CalneLixUIControl constructor.
             */
            private final int controlPanelBarHeight = (int) (120 * dp);

            private final int recordButtonMargin = (int) (16 * dp);

            private final int thumbnailImageSize = (int) (50 * dp);
            private final int thumbnailImageBottomMargin = (int) (25 * dp);
            private final int thumbnailImageLeftMargin = (int) (40 * dp);

            private final int termsOfUseContainerImageSize = (int) (50 * dp);
            private final int termsOfUseContainerImageBottomMargin = (int) (15 * dp);
            private final int termsOfUseContainerImageRightMargin = (int) (10 * dp);

            private final int recordTimerMargin = (int) (12 * dp);

            private final int recordingIndicatorTopMargin = (int) (15 * dp);
            private final int recordingIndicatorRightMargin = (int) (6 * dp);

            private final int muteMicContainerTopMargin = (int) (6 * dp);
            private final int muteMicContainerLeftMargin = (int) (6 * dp);
            private final int muteMicContainerRightMargin = (int) (38 * dp);

            private final int irIndicatorWidth = (int) (23 * dp);
            private final int irIndicatorHeight = (int) (17 * dp);
            private final int irInidcatorTopMargin = (int) (16 * dp);
            private final int irInidcatorLeftMargin = (int) (16 * dp);
            private final int irInidcatorRightMargin = (int) (6 * dp);

            private final int batteryLevelWidth = (int) (25 * dp);
            private final int batteryLevelHeight = (int) (14 * dp);
            private final int batteryLevelTopMargin = (int) (17 * dp);
            private final int batteryLevelRightMargin = (int) (16 * dp);
            private final int batteryLevelLeftMargin = (int) (6 * dp);

            private final int fisheyeContainerWidth = (int) (43 * dp);
            private final int fisheyeContainerHeight = (int) (37 * dp);
            private final int fisheyeContainerTopMargin = (int) (6 * dp);
            private final int fisheyeContainerLeftMargin = (int) (6 * dp);
            private final int fisheyeContainerRightMargin = (int) (6 * dp);
            private final int fisheyeContainerLeftMarginToTimer = (int) (38 * dp);

            public CalneLixUILayout(){

            }

            /**
             * Builds new params for every widget and applies them all, so rules set for an earlier
             * rotation do not linger. Rules shared by every rotation are added first, then the
             * switch places the control bar: bottom for rotation 0, end edge for 1, top for 2 and
             * start edge for 3, with the other widgets placed around it.
             */
            private void update(){
                RelativeLayout.LayoutParams controlPanelParams = null;

                RelativeLayout.LayoutParams recordButtonLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams thumbnailImageLayoutParams =
                        new RelativeLayout.LayoutParams(this.thumbnailImageSize, this.thumbnailImageSize);

                RelativeLayout.LayoutParams termsOfUseContainerLayoutParams =
                        new RelativeLayout.LayoutParams(this.termsOfUseContainerImageSize, this.termsOfUseContainerImageSize);

                RelativeLayout.LayoutParams recordTimerLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams recordingIndicatorLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams muteMicContainerLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams irIndicatorLayoutParams =
                        new RelativeLayout.LayoutParams(this.irIndicatorWidth, this.irIndicatorHeight);

                RelativeLayout.LayoutParams batteryLevelLayoutParams =
                        new RelativeLayout.LayoutParams(this.batteryLevelWidth, this.batteryLevelHeight);

                RelativeLayout.LayoutParams fisheyeContainerLayoutParams =
                        new RelativeLayout.LayoutParams(this.fisheyeContainerWidth,
                                this.fisheyeContainerHeight);

                recordTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                recordingIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recordingIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
                recordingIndicatorLayoutParams.setMargins(0, recordingIndicatorTopMargin,
                        recordingIndicatorRightMargin, 0);

                muteMicContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                fisheyeContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                // Display.getRotation yields only 0 to 3, so the default branch is not reached
                // from the rotation read here.
                switch(orientation){
                    case 0:
                        controlPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                this.controlPanelBarHeight);
                        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        recordButtonLayoutParams.setMargins(0, 0, 0, this.recordButtonMargin);
                        recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        thumbnailImageLayoutParams.setMargins(thumbnailImageLeftMargin, 0, 0, this.thumbnailImageBottomMargin);

                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        termsOfUseContainerLayoutParams.setMargins(0, 0, termsOfUseContainerImageRightMargin, this.termsOfUseContainerImageBottomMargin);

                        recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        recordTimerLayoutParams.setMargins(0, this.recordTimerMargin, 0, 0);

                        muteMicContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                        muteMicContainerLayoutParams.setMargins(this.muteMicContainerLeftMargin, this.muteMicContainerTopMargin, 0, 0);

                        irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        irIndicatorLayoutParams.setMargins(this.irInidcatorLeftMargin, this.irInidcatorTopMargin, 0, 0);

                        batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        batteryLevelLayoutParams.setMargins(0, this.batteryLevelTopMargin, this.batteryLevelRightMargin, 0);

                        fisheyeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.batteryIndicator);
                        fisheyeContainerLayoutParams.setMargins(0, this.fisheyeContainerTopMargin, this.fisheyeContainerRightMargin, 0);
                        break;
                    case 1:
                        controlPanelParams = new RelativeLayout.LayoutParams(this.controlPanelBarHeight,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_END);

                        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        recordButtonLayoutParams.setMarginEnd(this.recordButtonMargin);
                        recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // The thumbnail margins are reused with their sides rotated, keeping the
                        // same spacing from the edges the bar now touches.
                        thumbnailImageLayoutParams.setMargins(0, 0, this.thumbnailImageBottomMargin, this.thumbnailImageLeftMargin);

                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        termsOfUseContainerLayoutParams.setMargins(0, this.termsOfUseContainerImageRightMargin, this.termsOfUseContainerImageBottomMargin, 0);

                        recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        recordTimerLayoutParams.setMargins(0, this.recordTimerMargin, 0, 0);

                        muteMicContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
                        muteMicContainerLayoutParams.setMargins(0, this.muteMicContainerTopMargin, this.muteMicContainerRightMargin, 0);

                        irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMicContainer);
                        irIndicatorLayoutParams.setMargins(0, this.irInidcatorTopMargin, this.irInidcatorRightMargin, 0);

                        batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.fisheyeContainer);
                        batteryLevelLayoutParams.setMargins(this.batteryLevelLeftMargin, this.batteryLevelTopMargin, 0, 0);

                        fisheyeContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
                        fisheyeContainerLayoutParams.setMargins(this.fisheyeContainerLeftMarginToTimer, this.fisheyeContainerTopMargin, 0, 0);
                        break;
                    // With the bar at the top, each top-row widget's top margin is increased by
                    // the bar height so it sits just below the bar; for example the timer ends up
                    // 120 + 12 = 132 dp from the top.
                    case 2:
                        controlPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                this.controlPanelBarHeight);
                        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        recordButtonLayoutParams.setMargins(0, this.recordButtonMargin, 0, 0);
                        recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        thumbnailImageLayoutParams.setMargins(0, this.thumbnailImageBottomMargin, this.thumbnailImageLeftMargin, 0);

                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        termsOfUseContainerLayoutParams.setMargins(this.termsOfUseContainerImageRightMargin, this.termsOfUseContainerImageBottomMargin, 0, 0);

                        recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        recordTimerLayoutParams.setMargins(0, this.controlPanelBarHeight + recordTimerMargin, 0, 0);

                        recordingIndicatorLayoutParams.setMargins(0, this.controlPanelBarHeight + this.recordingIndicatorTopMargin,
                                this.recordingIndicatorRightMargin, 0);

                        muteMicContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                        muteMicContainerLayoutParams.setMargins(this.muteMicContainerLeftMargin, this.controlPanelBarHeight + this.muteMicContainerTopMargin, 0, 0);

                        irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        irIndicatorLayoutParams.setMargins(this.irInidcatorLeftMargin, this.controlPanelBarHeight + this.irInidcatorTopMargin, 0, 0);

                        batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        batteryLevelLayoutParams.setMargins(0, this.controlPanelBarHeight + this.batteryLevelTopMargin, this.batteryLevelRightMargin, 0);

                        fisheyeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.batteryIndicator);
                        fisheyeContainerLayoutParams.setMargins(0, this.controlPanelBarHeight + this.fisheyeContainerTopMargin, this.fisheyeContainerRightMargin, 0);
                        break;
                    case 3:
                        controlPanelParams = new RelativeLayout.LayoutParams(this.controlPanelBarHeight,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START);

                        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        recordButtonLayoutParams.setMarginStart(this.recordButtonMargin);
                        recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        thumbnailImageLayoutParams.setMargins(this.thumbnailImageBottomMargin, this.thumbnailImageLeftMargin, 0, 0);

                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        termsOfUseContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        termsOfUseContainerLayoutParams.setMargins(this.termsOfUseContainerImageBottomMargin, 0, 0, this.termsOfUseContainerImageRightMargin);

                        recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        recordTimerLayoutParams.setMargins(0, this.recordTimerMargin, 0, 0);

                        muteMicContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
                        muteMicContainerLayoutParams.setMargins(0, this.muteMicContainerTopMargin, this.muteMicContainerRightMargin, 0);

                        irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMicContainer);
                        irIndicatorLayoutParams.setMargins(0, this.irInidcatorTopMargin, this.irInidcatorRightMargin, 0);

                        batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.fisheyeContainer);
                        batteryLevelLayoutParams.setMargins(this.batteryLevelLeftMargin, this.batteryLevelTopMargin, 0, 0);

                        fisheyeContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
                        fisheyeContainerLayoutParams.setMargins(this.fisheyeContainerLeftMarginToTimer, this.fisheyeContainerTopMargin, 0, 0);
                        break;
                    default:
                        break;
                }

                // Params are applied only after the switch, then the labels are placed relative to
                // the record button just positioned.
                mControlPanel.setLayoutParams(controlPanelParams);

                mRecordButton.setLayoutParams(recordButtonLayoutParams);

                mThumbnailImage.setLayoutParams(thumbnailImageLayoutParams);

                mTermsOfUseContainer.setLayoutParams(termsOfUseContainerLayoutParams);

                mRecordTimer.setLayoutParams(recordTimerLayoutParams);

                mRecordingIndicator.setLayoutParams(recordingIndicatorLayoutParams);

                mMuteMicContainer.setLayoutParams(muteMicContainerLayoutParams);

                mIrIndicator.setLayoutParams(irIndicatorLayoutParams);

                mBatteryLevel.setLayoutParams(batteryLevelLayoutParams);

                mFisheyeContainer.setLayoutParams(fisheyeContainerLayoutParams);

                this.updateControlPanel();
            }
            //TODO: refactor this mess
            public void updateControlPanel(){
                // Local dp sizes for the label placement, recomputed on each call from the current
                // density.
                final int aboveRecordButtonMargin = (int) (12 * dp);
                final int videoPhotoTextViewMargin = (int) (18 * dp);
                final int photoMarginToTheSide = (int) (25 * dp);
                final int videoMarginToTheSide = (int) (27 * dp);

                final int activeColor = resource.getColor(R.color.mode_active);
                final int inactiveColor = resource.getColor(R.color.mode_inactive);

                RelativeLayout.LayoutParams photoTextViewParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams videoTextViewParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                //TODO: improve this?
                if(currentMode == PHOTO_MODE){
                    // The active label is centred against the record button and the other sits
                    // beside it, so switching modes slides the pair sideways.
                    mPhotoTextView.setTextColor(activeColor);
                    mVideoTextView.setTextColor(inactiveColor);

                    switch(uiControl.getOrientation()){
                        case 0:
                            photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                            photoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);

                            videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                            videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                            videoTextViewParams.setMargins(videoPhotoTextViewMargin, 0, 0, aboveRecordButtonMargin);
                            break;
                        // On the side bars both modes use the same stacked placement; only the
                        // colours mark the active mode.
                        case 1:
                            photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                            photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);

                            videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                            videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);
                            break;
                        case 2:
                            photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                            photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);

                            videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                            videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                            videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);
                            break;
                        case 3:
                            photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                            photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                            videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                            videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                            break;
                        default:
                            break;
                    }
                }else if(currentMode == VIDEO_MODE){
                    // In video mode, the video label is centred and the photo label moves to its
                    // left.
                    mPhotoTextView.setTextColor(inactiveColor);
                    mVideoTextView.setTextColor(activeColor);

                    switch(uiControl.getOrientation()){
                        case 0:
                            photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                            photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                            photoTextViewParams.setMargins(0, 0, videoPhotoTextViewMargin, aboveRecordButtonMargin);

                            videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                            videoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);
                            break;
                        case 1:
                            photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                            photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);

                            videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                            videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);
                            break;
                        case 2:
                            photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                            photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                            photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);

                            videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                            videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);
                            break;
                        case 3:
                            photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                            photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                            videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                            videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                            break;
                        default:
                            break;
                    }
                }

                mPhotoTextView.setLayoutParams(photoTextViewParams);
                mVideoTextView.setLayoutParams(videoTextViewParams);
            }
        }

        /**
         * Every widget lookup depends on the main layout, so this runs only after setContentView.
         */
        private void getViews(){
            //main UI
            this.mCameraView = (CameraView) findViewById(R.id.cameraView);

            //control buttons
            this.mRecordButton = (ImageView) findViewById(R.id.recordButton);
            this.mPhotoTextView = (TextView) findViewById(R.id.photoTextView);
            this.mVideoTextView = (TextView) findViewById(R.id.videoTextView);
            this.mRecordTimer = (TextView) findViewById(R.id.recordTimer);
            this.mPhotoBurstCounter = (TextView) findViewById(R.id.photoBurstCounter);
            this.mIrIndicator = (ImageView) findViewById(R.id.irIndicator);
            this.mBatteryLevel = (ImageView) findViewById(R.id.batteryIndicator);
            this.mRecordingIndicator = (ImageView) findViewById(R.id.recordingIndicator);
            this.mMuteMicContainer  = (RelativeLayout) findViewById(R.id.muteMicContainer);
            this.mMuteMic = (ImageView) findViewById(R.id.muteMic);
            this.mFisheyeContainer = (RelativeLayout) findViewById(R.id.fisheyeContainer);
            this.mFisheye = (ImageView) findViewById(R.id.fisheye);
            this.mThumbnailImage = (ImageView) findViewById(R.id.thumbnailImage);
            this.mTermsOfUseContainer = (RelativeLayout) findViewById(R.id.termsOfUseContainer);
            this.mControlPanel = (RelativeLayout) findViewById(R.id.controlPanel);
        }

        private void initViews(){
            Typeface robotoRegularTypeFace = Typeface.createFromAsset(CalneLix.this.getAssets(),
                    "fonts/Roboto-Regular.ttf");

            // Registers uiHandler with the camera view; this is the route by which IR state,
            // battery level and USB error codes arrive. deinitViews removes it.
            this.mCameraView.registerHandler(uiHandler);

            // Both listeners are set. The touch listener handles photo and burst capture and
            // returns false in video mode, so the click listener only acts on video start and
            // stop.
            this.mRecordButton.setOnTouchListener(new RecordButtonOnTouchListener());
            this.mRecordButton.setOnClickListener(new RecordButtonOnClickListener());

            this.mPhotoTextView.setOnClickListener(new SwapModeOnClickListener());
            this.mPhotoTextView.setTypeface(robotoRegularTypeFace);

            this.mVideoTextView.setOnClickListener(new SwapModeOnClickListener());
            this.mVideoTextView.setTypeface(robotoRegularTypeFace);

            this.mRecordTimer.setTypeface(robotoRegularTypeFace);
            // The timer and burst counter start hidden; changeMode and the burst messages reveal
            // them when needed.
            this.mRecordTimer.setVisibility(View.INVISIBLE);

            this.mPhotoBurstCounter.setTypeface(robotoRegularTypeFace);
            this.mPhotoBurstCounter.setVisibility(View.INVISIBLE);

            this.mRecordingIndicator.setVisibility(View.INVISIBLE);

            this.mMuteMicContainer.setOnClickListener(new MuteMicOnClickListener());
            this.mMuteMic.setVisibility(View.INVISIBLE);

            this.mFisheyeContainer.setOnClickListener(new SwapFisheyeModeOnClickListener());

            this.mThumbnailImage.setOnClickListener(new ThumbnailOnClickListener());

            // Loads the latest media thumbnail once at start-up; later refreshes follow recordings
            // and bursts.
            this.updateThumbnailImage();

            this.mTermsOfUseContainer.setOnClickListener(new TermsOfUseContainerOnClickListener());
        }

        private void deinitViews(){
            this.mCameraView.unregisterHandler(uiHandler);
        }

        /**
         * Sets the rotation before the listener starts, so the first comparison has a real value.
         */
        private void initOrientation(){
            orientation = display.getRotation();

            // Sensor angles arrive as fast as the sensor allows, but only a change in the
            // display's own rotation causes a relayout, so most callbacks do nothing.
            this.orientationEventListener = new OrientationEventListener(CalneLix.this, SensorManager.SENSOR_DELAY_FASTEST){
                @Override
                public void onOrientationChanged(int orientation) {
                    int newOrientation = display.getRotation();

                    // The callback's parameter hides the field of the same name, so the field is
                    // reached through CalneLixUIControl.this.
                    if(newOrientation != CalneLixUIControl.this.orientation){
                        CalneLixUIControl.this.resetOrientation();
                    }
                }
            };

            // On devices that cannot detect orientation the listener stays disabled, and rotation
            // is only re-read on resume.
            if(this.orientationEventListener.canDetectOrientation()){
                this.orientationEventListener.enable();
            }

            // Lays out the widgets once for the starting rotation.
            this.resetOrientation();
        }

        private void deinitOrientation(){
            this.orientationEventListener.disable();
        }

        /**
         * Hides the labels, thumbnail, mute and fisheye icons, so mode, microphone and fisheye
         * cannot be changed while recording.
         */
        private void startRecordChangeUI(){
            this.mRecordButton.setImageResource(R.drawable.stop_record_video_button_selector);
            this.mPhotoTextView.setVisibility(View.INVISIBLE);
            this.mVideoTextView.setVisibility(View.INVISIBLE);
            this.mThumbnailImage.setVisibility(View.INVISIBLE);
            this.mMuteMic.setVisibility(View.INVISIBLE);
            this.mFisheye.setVisibility(View.INVISIBLE);

            // Clears the panel background during recording.
            this.mControlPanel.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * The bar background is restored separately in stopRecord.
         */
        private void stopRecordChangeUI(){
            this.mRecordButton.setImageResource(R.drawable.record_video_button_selector);
            this.mPhotoTextView.setVisibility(View.VISIBLE);
            this.mVideoTextView.setVisibility(View.VISIBLE);
            this.mThumbnailImage.setVisibility(View.VISIBLE);
            this.mMuteMic.setVisibility(View.VISIBLE);
            this.mFisheye.setVisibility(View.VISIBLE);
        }

        /**
         * Each call schedules its own one-shot timer that clears the lock 1 s later.
         */
        private void recordButtonTemporaryLock(){
            final Timer lockTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    CalneLixUIControl.this.recordButtonLock = false;
                }
            };
            lockTimer.schedule(timerTask, 1000);
        }

        /**
         * Started on every touch-down outside video mode. The first tick fires after 500 ms, so a
         * tap released sooner never enters burst mode and is saved as a single photo. Holding for
         * about 1 s gives ticks at 500, 625, 750, 875 and 1000 ms, so five frames.
         */
        private void startPhotoBurst(){
            final SaveImage saveImageThread = new SaveImage(uiHandler, true);
            // Each converted frame is saved under the current counter, which is then incremented
            // and shown through uiHandler.
            GrayScaleToBitmapCallback takePictureConvertCallback = new GrayScaleToBitmapCallback() {
                @Override
                public void callback(Bitmap image) {
                    saveImageThread.save(image, photoBurstCounter);
                    photoBurstCounter++;

                    uiHandler.sendEmptyMessage(UPDATE_PHOTO_BURST_COUNTER);
                }
            };

            this.photoBurstTimer = new Timer();
            this.photoBurstTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The first tick switches to burst mode and shows the counter; later ticks
                    // skip this and only capture.
                    if (CalneLixUIControl.this.currentMode != PHOTO_BURST_MODE) {
                        CalneLixUIControl.this.currentMode = PHOTO_BURST_MODE;

                        uiHandler.sendEmptyMessage(UPDATE_PHOTO_BURST_COUNTER);
                        uiHandler.sendEmptyMessage(SHOW_PHOTO_BURST_COUNTER);
                    }

                    CalneLixUIControl.this.takePicture(takePictureConvertCallback, true);
                }
            }, 500, PHOTO_BURST_INTERVAL);
        }

        /**
         * Returns true only if the burst actually reached burst mode; the touch listener uses that
         * to decide against also saving a single photo.
         */
        private boolean stopPhotoBurst(){
            boolean returnValue = false;

            // The timer is cancelled in either case, so a short tap's pending first tick never
            // runs.
            this.photoBurstTimer.cancel();

            // The counter, hidden view and mode are reset only after a real burst; the thumbnail
            // is refreshed through the handler, which keeps it on the main thread.
            if (this.currentMode == PHOTO_BURST_MODE) {
                uiHandler.sendEmptyMessage(HIDE_PHOTO_BURST_COUNTER);
                uiHandler.sendEmptyMessage(UPDATE_IMAGE_THUMBNAIL);

                this.photoBurstCounter = 0;
                this.currentMode = PHOTO_MODE;

                returnValue = true;
            }

            return returnValue;
        }

        /**
         * The shutter plays at once, before the frame is grabbed, and the image is saved with
         * index 0.
         */
        private void saveSingleImage(){
            final SaveImage saveImageThread = new SaveImage(uiHandler);
            this.shutter.play(MediaActionSound.SHUTTER_CLICK);
            GrayScaleToBitmapCallback takePictureConvertCallback = new GrayScaleToBitmapCallback() {
                @Override
                public void callback(Bitmap image) {
                    saveImageThread.save(image, 0);
                }
            };

            this.takePicture(takePictureConvertCallback);
        }

        private void takePicture(final GrayScaleToBitmapCallback callback){
            this.takePicture(callback, false);
        }

        /**
         * Grabs the current frame, passing the burst flag to the camera view, and has it converted
         * with a crop origin that follows both the margins and the zoom.
         */
        private void takePicture(final GrayScaleToBitmapCallback callback, final boolean burst){
            ByteBuffer frame = this.mCameraView.takePicture(burst);

            // The origin is the margin plus half of what zoom cuts off the cropped size. For a
            // 1280-wide source, x margin 128 and zoom 2, that is 128 + (1 - 0.5) / 2 × 1024 = 128
            // + 256 = 384; at zoom 1 the origin is just the margin.
            this.grayScaleToBitmap.convert(frame,
                    this.mCameraView.getSourceWidth(), this.mCameraView.getSourceHeight(),
                    this.xOffset  + (int)((1 - (1.0f / this.mScaleFactor)) / 2 *
                            (this.mCameraView.getSourceWidth() - (this.xOffset * 2))),
                    this.yOffset + (int)((1 - (1.0f / this.mScaleFactor)) / 2 *
                            (this.mCameraView.getSourceHeight() - (this.yOffset * 2))),
                    this.orientation, callback);
        }

        /**
         * The caller keeps the returned timer so stopRecord can cancel it.
         */
        private Timer createRecordTimer(){
            Timer newTimer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    CalneLixUIControl.this.videoRecordCounter++;
                    uiHandler.sendEmptyMessage(UPDATE_TIMER);
                }
            };

            // The first tick comes after 1 s and then every second, so the counter equals whole
            // seconds recorded.
            newTimer.scheduleAtFixedRate(timerTask, 1000, 1000);

            return newTimer;
        }

        /**
         * Starts at once and toggles every 500 ms, so the indicator appears at start and blinks
         * with a 1 s period.
         */
        private Timer createRecordIndicatorTimer(){
            Timer newTimer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if(CalneLixUIControl.this.recordingIndicatorVisible){
                        CalneLixUIControl.this.recordingIndicatorVisible = false;
                    }else{
                        CalneLixUIControl.this.recordingIndicatorVisible = true;
                    }

                    uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
                }
            };

            newTimer.scheduleAtFixedRate(timerTask, 0, 500);

            return newTimer;
        }

        /**
         * Handles press-and-hold capture in photo mode. It remembers the button bounds at
         * touch-down and stops a burst when the finger leaves them, so a release outside saves
         * nothing.
         */
        private class RecordButtonOnTouchListener implements View.OnTouchListener {
            private Rect rect;
            private boolean outsideRecordButton;

            public RecordButtonOnTouchListener() {
                this.outsideRecordButton = false;
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean returnValue = true;
                if (CalneLixUIControl.this.currentMode != VIDEO_MODE) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Bounds are in the parent's coordinates, taken when the press starts.
                            rect = new Rect(view.getLeft(), view.getTop(),
                                    view.getRight(), view.getBottom());
                            outsideRecordButton = false;
                            view.setPressed(true);
                            startPhotoBurst();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Event coordinates are relative to the view, so the view's left and
                            // top are added to compare them with the parent-based rect.
                            if (!rect.contains(view.getLeft() + (int) motionEvent.getX(),
                                    view.getTop() + (int) motionEvent.getY())) {
                                outsideRecordButton = true;
                                view.setPressed(false);
                                stopPhotoBurst();
                            }
                            // Move events are not consumed, so the view's own handling still sees
                            // them.
                            returnValue = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // The system took the gesture: the burst ends, and no single photo.
                            view.setPressed(false);
                            stopPhotoBurst();
                            break;
                        case MotionEvent.ACTION_UP:
                            // After the finger has left the button, the burst is already stopped
                            // and the release is ignored.
                            if (!outsideRecordButton) {
                                view.setPressed(false);
                                // A single photo is saved only when no burst took place; after a
                                // burst stopPhotoBurst returns true and resets the mode, so the
                                // release adds no extra photo.
                                if (!stopPhotoBurst() && currentMode == PHOTO_MODE) {
                                    saveSingleImage();
                                }
                            }
                            break;
                        default:
                            returnValue = false;
                            break;
                    }
                } else {
                    // In video mode the touch is not consumed, so the view turns the tap into a
                    // click for RecordButtonOnClickListener.
                    returnValue = false;
                }

                return returnValue;
            }
        }

        private class RecordButtonOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Acts only in video mode and while unlocked; the lock is set before starting or
                // stopping and cleared 1 s later by recordButtonTemporaryLock.
                if (CalneLixUIControl.this.currentMode == VIDEO_MODE && !CalneLixUIControl.this.recordButtonLock) {
                    CalneLixUIControl.this.recordButtonLock = true;

                    if (CalneLixUIControl.this.isRecording()) {
                        CalneLixUIControl.this.stopRecord();
                    } else {
                        CalneLixUIControl.this.startRecord();
                    }
                }
            }
        }

        private class SwapModeOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                CalneLixUIControl.this.swapMode();
            }
        }

        private class SwapFisheyeModeOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                CalneLixUIControl.this.swapFisheyeMode();
            }
        }

        private class MuteMicOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Mute can only change in video mode and while not recording; startRecord reads
                // micMute into the recording config, so a change applies to the next recording.
                if(CalneLixUIControl.this.currentMode == VIDEO_MODE && !CalneLixUIControl.this.isRecording()) {
                    if (CalneLixUIControl.this.micMute) {
                        CalneLixUIControl.this.micMute = false;
                        CalneLixUIControl.this.mMuteMic.setImageResource(R.drawable.unmute_icon);
                    } else {
                        CalneLixUIControl.this.micMute = true;
                        CalneLixUIControl.this.mMuteMic.setImageResource(R.drawable.mute_icon);
                    }

                    CalneLixUIControl.this.mMuteMic.invalidate();
                }
            }
        }

        private class ThumbnailOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                File[] mediaFiles = LoadMedia.getMediaDirectoryFiles();
                // The gallery opens only when the media folder lists at least one file.
                if(mediaFiles != null && mediaFiles.length > 0) {
                    changeToGallery();
                }
            }
        }

        private class TermsOfUseContainerOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                changeToTermsOfUse();
            }
        }
    }
}
