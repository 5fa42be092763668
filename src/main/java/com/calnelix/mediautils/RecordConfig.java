package com.calnelix.mediautils;

/**
 * What one recording is made with: output folder, video size, frame rate, bit rate, the screen
 * rotation that the recorder surface is drawn in, and whether the microphone is left out.
 */
public class RecordConfig {
    /**
     * There are no setters, so a config is fixed once built; the constructor checks none of its
     * values.
     */
    private String outputDir;
    private int width;
    private int height;
    private int frameRate;
    private int bitrate;
    private int orientation;
    private boolean micMute;

    public RecordConfig(String outputDir, int width, int height, int frameRate, int bitrate,
                        int orientation, boolean micMute) {
        this.outputDir = outputDir;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.orientation = orientation;
        this.micMute = micMute;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * True leaves the microphone out of the recording.
     */
    public boolean getMicMute() {
        return micMute;
    }
}
