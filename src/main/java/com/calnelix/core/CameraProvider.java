/*
 * Wraps a DataReceiver and shares with it a ring of four direct frame buffers, which the receiver
 * allocates and then fills on its own maximum-priority thread. Callers register Handlers for its
 * messages, call start() to launch the read thread and stop() to close the device and wait for
 * that thread. takePicture() returns the most recently filled buffer, and the size getters ask the
 * native side for frame dimensions.
 */
package com.calnelix.core;

import android.content.Context;
import android.os.Handler;

import java.nio.ByteBuffer;

public class CameraProvider {
    private Context ctx;
    private DataReceiver dataReceiver;
    private Thread dataReceiverThread;
    private final String TAG = "CameraProvider";

    private int bufferSize = 4;
    private ByteBuffer buffers[] = new ByteBuffer[bufferSize];

    public CameraProvider(Context context) {
        ctx = context;
        dataReceiver = new DataReceiver(context,buffers);
    }

    public void registerHandler(Handler handler) {
        dataReceiver.registerHandler(handler);
    }

    public void unregisterHandler(Handler handler) {
        dataReceiver.unregisterHandler(handler);
    }

    public void start(){
        dataReceiverThread = new Thread(dataReceiver);
        dataReceiverThread.setPriority(Thread.MAX_PRIORITY);
        dataReceiverThread.start();
    }

    public void stop(){
        dataReceiver.close();
        if(dataReceiverThread!=null) {
            try {
                dataReceiverThread.join();
                dataReceiverThread=null;
            } catch (InterruptedException ex) {
            }
        }
    }

    public ByteBuffer takePicture() {
        return dataReceiver.takePicture();
    }

    public int getBufferSize () {
        return bufferSize;
    }

    /**
     * Returns the same array the receiver writes into, so its contents change while the read
     * thread runs.
     */
    public ByteBuffer [] getBuffer () {
        return buffers;
    }

    public int getWidth () {
        return dataReceiver.getFrameWidth();
    }

    public int getHeight () {
        return dataReceiver.getFrameHeight();
    }

    public int getSize () {
        return dataReceiver.getFrameSize();
    }

}
