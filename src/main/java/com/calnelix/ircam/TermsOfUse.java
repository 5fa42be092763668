/*
 * Loads the terms-of-use HTML from a raw resource into a WebView. The back key does not simply
 * close the screen: it moves on to CalneLix when DataReceiver finds the device, or to
 * WaitingForConnection when it does not.
 */
package com.calnelix.ircam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;

import com.calnelix.core.DataReceiver;
import com.calnelix.utils.Reader;

public class TermsOfUse extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_use);

        String content = Reader.readTextFileFromRawResource(this, R.raw.terms_of_use);
        WebView termsOfUseContentWebView = (WebView) findViewById(R.id.termsOfUseContentWebView);
        // The drawable base URL lets relative image paths inside the HTML resolve to the app's
        // drawable resources; the content is treated as UTF-8 HTML.
        termsOfUseContentWebView.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "utf-8", null);
    }

    /**
     * Back never just pops this activity. It always routes to the next screen, which then finishes
     * this one.
     */
    @Override
    public void onBackPressed() {
        cancelActivity();
    }

    private void cancelActivity() {
        changeScreen();
    }

    private void changeToCalneLix() {
        final Intent calneLix = new Intent(this, CalneLix.class);
        calneLix.putExtra("started", true);
        changeToNextScreen(calneLix);
    }

    private void changeToWaitingForConnection() {
        final Intent waitingForConnection = new Intent(this, WaitingForConnection.class);
        // The static flag must be set before the launch. Without it, WaitingForConnection.onCreate
        // would bounce straight back to SplashScreen.
        WaitingForConnection.started = true;
        changeToNextScreen(waitingForConnection);
    }

    private void changeToNextScreen(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        finish();
    }

    private void changeScreen() {
        // A null device means nothing is attached, so the user waits for a connection; otherwise
        // the camera screen opens directly.
        UsbDevice calneLix = DataReceiver.getCalneLix(this);
        if (calneLix == null) {
            changeToWaitingForConnection();
        } else {
            changeToCalneLix();
        }
    }

    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            if (source.equals("emagin_logo.png")) {
                drawable = getResources().getDrawable(R.drawable.emagin_logo, getApplicationContext().getTheme());
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    }
}
