/*
 * Waits for the device to be plugged in, then opens CalneLix. onCreate routes first: if
 * CalneLix.started is set it opens CalneLix and exits the process; if this class's own started
 * flag is false it redirects to SplashScreen; otherwise it shows the waiting layout and builds a
 * USB-attach receiver. Each onResume registers that receiver and also checks
 * DataReceiver.getCalneLix. This catches a device that was already attached, since the attach
 * broadcast fires only on a new attach. Every onPause unregisters the receiver and finishes, so
 * each visit gets a fresh instance.
 */
package com.calnelix.ircam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calnelix.core.DataReceiver;

import android.content.pm.ActivityInfo;

public class WaitingForConnection extends Activity {
    private ImageView backgroundView;

    /**
     * Set to true by SplashScreen and TermsOfUse just before they start this activity. When it is
     * still false, onCreate treats the launch as direct and sends the user to SplashScreen.
     */
    public static boolean started = false;

    /**
     * Built only in the waiting branch of onCreate. On an attach broadcast it opens CalneLix.
     */
    private BroadcastReceiver mUsbReceiver;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this window shows, while the user connects the
        // device.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If CalneLix has already started, this opens it and then ends the whole process with
        // exit(0).
        if (CalneLix.started) {
            changeToCalneLix();
            Runtime.getRuntime().exit(0);
        } else if (!started) {
            changeToSplashScreen();
        } else {
            // Let the sensor pick any of the four orientations.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            setContentView(R.layout.waiting_for_connection);
            this.backgroundView = (ImageView) findViewById(R.id.waitingForConnectionBackground);

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.backgroundView.setImageResource(R.drawable.ir_cam_connect_landscape);
            }
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // This locks the receiver object itself, since `this` here is the
                        // anonymous BroadcastReceiver.
                        synchronized (this) {
                            changeToCalneLix();
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration in onResume is paired with unregistration in onPause, so attach events are
        // heard only while this screen is in the foreground.
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        UsbDevice calneLix = DataReceiver.getCalneLix(this);
        if (calneLix != null) {
            changeToCalneLix();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mUsbReceiver);
        // Finishing on every pause means returning to the app re-enters through onCreate's routing
        // rather than an old waiting screen.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.backgroundView.setImageResource(R.drawable.ir_cam_connect_landscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.backgroundView.setImageResource(R.drawable.ir_cam_connect_portrait);
        }
    }

    private void changeToCalneLix() {
        try {
            // Blocks the calling thread for 200 ms before launching CalneLix; an interrupt just
            // cuts the wait short.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        final Intent calneLix = new Intent(this, CalneLix.class);
        calneLix.putExtra("started", true);
        changeToNextScreen(calneLix, true);
    }

    private void changeToSplashScreen() {
        final Intent splashScreen = new Intent(this, SplashScreen.class);
        changeToNextScreen(splashScreen, false);
    }

    /**
     * Only the move to CalneLix fades; the redirect to SplashScreen uses the default transition.
     */
    private void changeToNextScreen(Intent intent, boolean animation) {
        startActivity(intent);
        if (animation) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
        finish();
    }
}
