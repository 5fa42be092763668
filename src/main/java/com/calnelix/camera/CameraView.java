/*
 * A SurfaceView that hands its surface lifecycle to a CameraRenderer and forwards preview,
 * recording, picture and transform calls to it. init adds the renderer as the holder callback, so
 * GL setup and teardown follow surface creation and destruction. The handler, preview and record
 * methods are synchronized on the view, and a flag turns stopRecord into a no-op unless
 * startRecord ran first.
 */
package com.calnelix.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.calnelix.mediautils.RecordConfig;

import java.nio.ByteBuffer;

public class CameraView extends SurfaceView {
    private CameraRenderer renderer;
    private Context ctx;

    private boolean startRecord = false;
    /**
     * Passed to the renderer as its parent handler, which the renderer registers with the camera
     * provider during surface setup.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
            super.handleMessage(msg);
        }
    };

    public CameraView(Context context) {
        super(context);
        init(context);
    }
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public synchronized void registerHandler(Handler handler) {
        renderer.registerHandler(handler);
    }

    public synchronized void unregisterHandler(Handler handler) {
        renderer.unregisterHandler(handler);
    }

    public synchronized void startCalnelixPreview() {
        renderer.startPreview();
    }
    public synchronized void stopCalnelixPreview() {
        renderer.stopPreview();
    }

    public synchronized void startRecord(RecordConfig config) {
        renderer.startRecord(config);
        // Set only after the renderer's startRecord returns, so if that call throws, stopRecord
        // stays a no-op.
        startRecord = true;
    }
    public synchronized void stopRecord() {
        if (!startRecord) return;
        startRecord = false;
        renderer.stopRecord();
    }

    public int getSourceWidth() {
        return renderer.getWidth();
    }
    public int getSourceHeight() {
        return renderer.getHeight();
    }
    public void setOrientation(int orientation) {
        renderer.setOrientation(orientation);
    }
    public void setOffset(int xOffset, int yOffset) {
        renderer.setOffset(xOffset, yOffset);
    }
    public void setScaleFactor(float scaleFactor) {
        renderer.setScaleFactor(scaleFactor);
    }

    public ByteBuffer takePicture(boolean continuous) {
        return renderer.takePicture(continuous);
    }

    private void init(Context context) {
        ctx = context;
        renderer = new CameraRenderer(context, mHandler);
        getHolder().addCallback(renderer);
    }
}
