/*
 * Records MP4 video through MediaRecorder with a Surface input. startRecord configures and starts
 * the recorder. Frames then arrive through the Surface from getSurface, and stopRecord stops and
 * releases everything on an AsyncTask background thread. The output directory comes from
 * RecordConfig and is created in the constructor, and each recording is named by its start time as
 * yyyyMMdd_HHmmss.mp4.
 */
package com.calnelix.mediautils;

import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoRecorder {

    private static final String TAG = "Video Recorder";

    RecordConfig config;
    private Surface mSurface;
    private MediaRecorder mMediaRecorder;
    /**
     * False when the configured output path is not a directory; startRecord and stopRecord then do
     * nothing.
     */
    private boolean valid = true;

    public VideoRecorder(RecordConfig config) {
        this.config = config;

        File outputDirFile = new File(config.getOutputDir());
        if (!outputDirFile.exists()) {
            outputDirFile.mkdirs();
        }
        if (!outputDirFile.isDirectory()) {
            valid = false;
            Log.e(TAG, "Output directory is not valid. No recording will be made.");
        }
    }

    public void startRecord() {
        if (valid) {
            try {
                prepareEncoder();
            } catch (IOException e) {
                // A prepare failure is logged and the recorder released; getSurface stays null.
                Log.e(TAG, e.getMessage());
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
    }

    public void stopRecord() {
        if (valid) {
            Runnable releaseEncoder = new Runnable() {
                @Override
                public void run() {
                    releaseEncoder();
                }
            };
            // The release runs on AsyncTask's serial executor, so stopRecord returns without
            // waiting for the file to be finalised.
            AsyncTask.execute(releaseEncoder);
        }
    }

    public Surface getSurface() {
        // Null until prepareEncoder succeeds, and null again after releaseEncoder runs.
        return mSurface;
    }

    private void prepareEncoder() throws IOException {
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df.format(c.getTime());
        // Two recordings started within the same second resolve to the same file name.
        File file = new File(config.getOutputDir(), formattedDate + ".mp4");

        mMediaRecorder = new MediaRecorder();

        // With the mic muted, no audio source or encoder is set, and the file holds video only.
        if (!config.getMicMute()) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);//must be set after AudioSource

        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//must after Set Video Source and Audio Source

        if (!config.getMicMute()) {
            // Audio, when enabled, is AAC at 128 kbps.
            mMediaRecorder.setAudioEncodingBitRate(128000);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        // Bitrate, frame rate and size all come from RecordConfig, and the size is the size of the
        // frames the Surface must supply.
        mMediaRecorder.setVideoEncodingBitRate(config.getBitrate());
        mMediaRecorder.setVideoFrameRate(config.getFrameRate());
        mMediaRecorder.setVideoSize(config.getWidth(), config.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//must be set after the output format

        mMediaRecorder.setOutputFile(file.toString());
        mMediaRecorder.prepare();
        // MediaRecorder exposes its input Surface only after prepare, and it is taken before start
        // so that frames can be drawn into it as soon as recording begins.
        mSurface = mMediaRecorder.getSurface();
        mMediaRecorder.start();
    }

    private void releaseEncoder() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws if no frames were received after start; the recorder is still
                // released.
                Log.e(TAG, "No frame was recorded");
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // The Surface is released after the recorder, and both fields are nulled so a second stop
        // finds nothing left to release.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
