package com.calnelix.ircam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.calnelix.core.DataReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash activity shown at launch: it asks for storage and microphone permissions, waits 1.5 s,
 * then opens CalneLix if the device is attached or WaitingForConnection otherwise.
 */
public class SplashScreen extends Activity {
    private static final String TAG = "SplashScreen";
    private static final int REQUEST_PERMISSIONS = 0;
    private static final int CHANGE_ACTIVITY = 1001;
    private ImageView backgroundView;
    private Timer splashScreenTimer;
    private boolean requestingPermissions = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Let the sensor pick any of the four orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        setContentView(R.layout.splash_screen);
        this.backgroundView = (ImageView) findViewById(R.id.splashScreenBackground);

        // Only landscape is checked here, so the layout's own image serves as the portrait
        // default.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.backgroundView.setImageResource(R.drawable.ir_cam_landscape);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If permissions are missing, the request is made instead, and the timer starts from
        // onRequestPermissionsResult once the user answers; the resume after the dialog leaves it.
        if (!requestingPermissions && splashScreenTimer == null && hasAllRequiredPermission()) {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the splash ends it, so coming back to the app never resumes a half-finished
        // splash. Only its own permission dialog pauses it without ending it.
        if (!requestingPermissions) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (splashScreenTimer != null) {
            splashScreenTimer.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.backgroundView.setImageResource(R.drawable.ir_cam_landscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            this.backgroundView.setImageResource(R.drawable.ir_cam_portrait);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code and result arrays are ignored; permission state is read again, and a
        // denied request triggers a fresh request.
        requestingPermissions = false;
        if (hasAllRequiredPermission()) {
            startTimer();
        }
    }

    /**
     * Returns true at once below API 23, where permissions are granted at install. On newer
     * versions it has a side effect: when either permission is missing it shows the system request
     * dialog before returning false.
     */
    private boolean hasAllRequiredPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int result_w = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final int result_r = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (result_w != PackageManager.PERMISSION_GRANTED || result_r != PackageManager.PERMISSION_GRANTED) {
                final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
                requestingPermissions = true;
                requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * TimerTask runs on a background thread, so it only posts a message; the screen change itself
     * happens on the main looper through uiHandler.
     */
    private void startTimer() {
        splashScreenTimer = new Timer();
        splashScreenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(CHANGE_ACTIVITY);
            }
        }, 1500);
    }

    private void prepareNextScreen() {
        UsbDevice calneLix = DataReceiver.getCalneLix(this);
        if (calneLix == null) {
            changeToWaitingForConnection();
        } else {
            changeToCalneLix();
        }
    }

    private void changeToWaitingForConnection() {
        final Intent waitingForConnection = new Intent(this, WaitingForConnection.class);
        // The static flag must be set before the activity starts, or WaitingForConnection sends
        // the user straight back to the splash.
        WaitingForConnection.started = true;
        changeToNextScreen(waitingForConnection);
    }

    private void changeToCalneLix() {
        final Intent calneLix = new Intent(this, CalneLix.class);
        // CalneLix receives its start flag as an intent extra, while WaitingForConnection reads
        // a static field.
        calneLix.putExtra("started", true);
        changeToNextScreen(calneLix);
    }

    private void changeToNextScreen(Intent intent) {
        startActivity(intent);
        // Called after startActivity so that the fade applies to this transition.
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        finish();
    }

    /**
     * Bound to the main looper so that startActivity and finish run on the UI thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGE_ACTIVITY:
                    prepareNextScreen();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
