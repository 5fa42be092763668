/*
 * Reads frames from a USB camera through native calls on its own thread and broadcasts each event
 * to a static list of Handlers. run() waits until the matched device has permission. start() then
 * initializes it and writes each frame into the next slot of a shared ring of direct buffers. For
 * each frame it posts NEW_FRAME with the slot index, IR_STATE, a periodic BATTERY_LEVEL and, once,
 * CONNECTED. close(), called from another thread, clears loop, blocks on token until the read loop
 * reports that it has left, and then closes the native side.
 */
package com.calnelix.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Use CameraProvider to get a runnable DataReceiver.
 * Handlers registered by registerHandler(Handler) are notified when the device
 * connects, a frame arrives, the IR state or battery level is updated, or the
 * usb device fails to initialize.
 */
public class DataReceiver implements Runnable {
    private static final String TAG = "DataReceiver";

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;

    public static final int CONNECTED = 31100; // message indicating device connected
    public static final int NEW_FRAME = 31101; // Frame arrived
    public static final int IR_STATE = 31105;  //ir state update
    public static final int BATTERY_LEVEL = 31106;  //battery level update
    public static final int USB_ERR = 31107;   //usb device connection error

    /**
     * Static, so every DataReceiver instance posts to the same Handlers; all access synchronizes
     * on the list itself.
     */
    private static ArrayList<Handler> handlers = new ArrayList<>();
    /**
     * Frames between battery reports; with the reset to 3 in start(), reports fall on frames 3,
     * 1443, 2883 and so on.
     */
    private final int batteryReportFrames=72 * 20;
    private int currentIndex;
    /**
     * Byte offsets inside each frame buffer; the low four bits at these offsets are sent as the IR
     * state and battery level.
     */
    private final int IR_ON = 4;
    private final int BATT_LEVEL = 5;
    private Object token = new Object();

    private Context pContext;

    private ByteBuffer[] buffers;
    private int bufferSize;

    public DataReceiver(Context context, ByteBuffer buffers[]) {
        super();
        pContext = context;
        this.buffers = buffers;
        bufferSize= buffers.length;
        // The native dimensions are available here because the static block loads the library
        // before any instance is built; each slot holds one byte per pixel.
        int frameSize = getFrameWidth()*getFrameHeight();
        for (int i =0; i < bufferSize; i++) {
            this.buffers[i] = ByteBuffer.allocateDirect(frameSize);
            if (this.buffers[i] == null){
                Log.i(TAG,  "memory allocation failure");
            }
        }


    }

    public volatile boolean loop;

    static {
        System.loadLibrary("usb-jni");
    }

    // Add a new handler to receiver
    static public void registerHandler(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    // remove a handler from receiver
    static public void unregisterHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * Returns the file descriptor of a new connection to mUsbDevice, or -1 below API 12; run()
     * must already have set mUsbManager and mUsbDevice.
     */
    public int openUSBDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            /* usb sys call */
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbDevice);
            UsbInterface usbInterface = mUsbDevice.getInterface(0);
            for (int i = 0, e = usbInterface.getEndpointCount(); i < e; i++) {
                usbInterface.getEndpoint(i);
            }
            return connection.getFileDescriptor();
        }
        return -1;
    }

    private boolean connected = false;
    private boolean pauseLock = true;
    private volatile boolean opened = false; // from a successful init until the read loop ends
    public native int initUsbDevice(int fd);

    private native void setFrameBuffer(ByteBuffer buffer);

    private native int readUsbDevice();
    private native void jniUsbClose ();

    public native int getFrameWidth ();
    public native int getFrameHeight ();
    public native int getFrameSize ();

    private native void sendNewRequest();

    /**
     * Close the usb
     */
    public void close() {
        // Waits on token only while an opened device is in the read loop, before or after its
        // first read; otherwise no notify would arrive and wait would block forever.
        if (loop) {
            loop = false;
            pauseLock = true;
            if (opened) {
                synchronized (token) {
                    try {
                        while (opened) token.wait();
                    } catch (InterruptedException ex) {}
                }

                // The native close runs only if the device is still attached after the read loop
                // has exited.
                if (getCalneLix(pContext) != null) {
                    jniUsbClose();
                }
            }
        }
    }

    public ByteBuffer takePicture() {
        // Takes the index before currentIndex, wrapping around: with four slots and currentIndex 0
        // this gives 3, the slot most recently filled once the ring has wrapped.
        return buffers[ (currentIndex - 1 + bufferSize) % bufferSize];
    }

    /* Read data from IR cam and notify the registered handlers */
    private void start() {
        loop = true;
        int l=0;
        int latencyTimer = 2;
        Log.i(TAG,  "Connecting");

        // The native init receives the value 2 held in latencyTimer; a result of 0 is the only one
        // treated as success.
        int state = initUsbDevice(latencyTimer);
        if (state == 0) {
            opened = true;
            currentIndex = 0;
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            connected = false;
            // pauseLock stays true until here, so the loop reads only after init succeeds; close()
            // sets it back to true.
            pauseLock = false;

            /* Main loop where data are read */
            while (loop) {
                if (!pauseLock) {
                    // Points the native reader at the current slot before each read.
                    setFrameBuffer(buffers[currentIndex]);
                    state = readUsbDevice();
                    if (state == 0 /* read succeeded */) {
                        l++;
                        sendMessage(NEW_FRAME, currentIndex);
                        sendMessage(IR_STATE, buffers[currentIndex].get(IR_ON) & 0x0F );
                        if (l % batteryReportFrames == 3) {
                            sendMessage(BATTERY_LEVEL, buffers[currentIndex].get(BATT_LEVEL) & 0x0F );
                            l=3;
                        }

                        // The index advances only after a successful read, so a failed read
                        // retries the same slot.
                        currentIndex++;
                        currentIndex = currentIndex % bufferSize;
                    }


                    // CONNECTED is sent once, after the first read attempt, whether or not that
                    // read succeeded.
                    if (!connected) {
                        connected = true;
                        sendEmptyMessage(CONNECTED);
                            }
                }


            }
            // inform close() that device is successfully closed.
            synchronized (token) {
                opened = false;
                token.notify();
            }
            Log.i(TAG,  "Closing calnelix");
        }
        else {
            Log.i(TAG,  "init usb failed2");
            // On init failure opened never becomes true, so close() does not wait.
            sendEmptyMessage(USB_ERR);
        }


    }

    public void run() {
        Log.i(TAG,"Data receiver thread start");
        // Below API 21, run() does nothing, so no message is ever sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mUsbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);

            UsbDevice device = getCalneLix(pContext);
            if (device == null || !mUsbManager.hasPermission(device)) {
                    Log.i(TAG,"Do not have permission");
            }

            // Polls every 200 ms until permission is granted or the device is gone; this loop only
            // checks and never requests permission.
            while (device != null && !mUsbManager.hasPermission(device)) {
                // waiting
                device = getCalneLix(pContext);
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {}
            }


            if (device == null) {
                Log.i(TAG,"Cannot get device");
            }

            Log.i(TAG, "Trying to start");
            // With no device the thread ends without sending USB_ERR or any other message.
            if (device != null) {
                mUsbDevice = device;
                start();
            }
        }
    }

    /**
     * Scans the attached devices and returns the first whose IDs match, or null if none do.
     */
    public static UsbDevice getCalneLix(Context ctx) {
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null) {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                /* FTDI chipset: vendor 0x0403, product 0x6010 */
                if (device.getVendorId() == 0x0403 && device.getProductId() == 0x6010) {
                    return device;
                }
            }
        }
        return null;
    }

    private void sendEmptyMessage(int whatIsMyMessage){
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                handlers.get(i).sendEmptyMessage(whatIsMyMessage);
            }
        }
    }

    /**
     * A Message is obtained for each handler because one Message can only be queued once.
     */
    private void sendMessage (int whatIsMyMessage, int arg1){
        Message m;
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                m = handlers.get(i).obtainMessage(whatIsMyMessage);
                m.arg1 = arg1;
                handlers.get(i).sendMessage(m);
            }
        }
    }
}
