/*
 * Draws grayscale camera frames from a CameraProvider onto a SurfaceView's surface with OpenGL ES
 * 2.0, and at the same time onto a video recorder's input surface while recording. Surface
 * callbacks drive setup and teardown: surfaceCreated builds the EGL context, shader program and
 * texture and registers a main-looper handler with the provider, and surfaceDestroyed undoes this.
 * Each NEW_FRAME message stores the ready buffer index and calls draw(), which uploads that buffer
 * as a luminance texture and draws a full-screen quad through a scale-and-rotate matrix set by
 * setOrientation, setOffset and setScaleFactor. startRecord needs the EGL core from
 * surfaceCreated, since the recording surface shares it.
 */
package com.calnelix.camera;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.EglSurfaceBase;
import com.android.grafika.gles.WindowSurface;
import com.calnelix.core.CameraProvider;
import com.calnelix.core.DataReceiver;
import com.calnelix.ircam.R;
import com.calnelix.mediautils.RecordConfig;
import com.calnelix.mediautils.VideoRecorder;
import com.calnelix.utils.OpenGL;
import com.calnelix.utils.Reader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CameraRenderer implements SurfaceHolder.Callback {
    private static final String TAG = "Camera Renderer";

    /**
     * Two triangles covering all of clip space, listed as x, y, z; each vertex pairs by position
     * with an entry in screenTexCoords.
     */
    private final float[] screenVertexes = new float[] {
            -1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f
    };
    /**
     * Vertex (-1, 1), the top-left corner, gets t = 0, which is the first row uploaded by
     * glTexImage2D, so the buffer's first row shows at the top.
     */
    private final float[] screenTexCoords = new float[] {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
    }; // bind origin point to top left

    /**
     * 4 bytes, which makes vertexStride 12, texCoordsStride 8 and vertexCount 18 / 3 = 6.
     */
    private final int bytePerFloat = Float.SIZE / 8;

    private final int floatsPerVertex = 3;
    private final int floatsPerTexCoord = 2;
    private final int vertexStride = floatsPerVertex * bytePerFloat;
    private final int texCoordsStride = floatsPerTexCoord * bytePerFloat;
    private final int vertexCount = screenVertexes.length / floatsPerVertex;

    private Context ctx;
    private EglCore mEglCore;
    private WindowSurface mDisplaySurface;
    private WindowSurface mRecordSurface;
    private FloatBuffer vertexBuffer, texCoordsBuffer;

    private int mProgram;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mTexHandle, mTex2DHandle;

    /**
     * Frame buffers fetched from the provider in init, one byte per pixel and indexed by
     * currentIndex; set to null by cleanUp.
     */
    private ByteBuffer[] buffers;
    private boolean connected = false;
    private boolean isInit = false;
    private int currentIndex = 0;
    private int orientation = 0;
    private float xOffsetRatio = 0, yOffsetRatio = 0, widthRatio = 1, heightRatio = 1;
    private float scaleFactor = 1.0f;
    private Handler parentHandler;
    /**
     * Bound to the main looper, so draw() and every GL call it makes run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // camera feed is connected
                case DataReceiver.CONNECTED:
                    connected = true;
                    break;
                // a new frame is ready in the buffer at index arg1
                case DataReceiver.NEW_FRAME:
                    // arg1 must be a valid index into buffers, because drawScreen reads
                    // buffers[currentIndex] without a check.
                    currentIndex = msg.arg1;
                    draw();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public CameraRenderer(Context ctx, Handler handler) {
        super();
        this.ctx = ctx;
        parentHandler = handler;
        cameraProvider = new CameraProvider(ctx);

        // Direct buffers in native byte order, which glVertexAttribPointer reads from; position(0)
        // rewinds after put so GL starts at the first float.
        ByteBuffer vbb = ByteBuffer.allocateDirect(screenVertexes.length * bytePerFloat);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(screenVertexes);
        vertexBuffer.position(0);

        ByteBuffer tbb = ByteBuffer.allocateDirect(screenTexCoords.length * bytePerFloat);
        tbb.order(ByteOrder.nativeOrder());
        texCoordsBuffer = tbb.asFloatBuffer();
        texCoordsBuffer.put(screenTexCoords);
        texCoordsBuffer.position(0);
    }

    public void registerHandler(Handler handler) {
        cameraProvider.registerHandler(handler);
    }

    public void unregisterHandler(Handler handler) {
        cameraProvider.unregisterHandler(handler);
    }

    public void startPreview() {
        cameraProvider.start();
    }

    public void stopPreview() {
        cameraProvider.stop();
    }

    /**
     * Requires mEglCore, so it only works between surfaceCreated and surfaceDestroyed; once
     * mRecordSurface is set, each later draw() also renders into the recorder's surface.
     */
    public void startRecord(RecordConfig config) {
        recordConfig = config;
        videoRecorder = new VideoRecorder(config);
        videoRecorder.startRecord();
        mRecordSurface = new WindowSurface(mEglCore, videoRecorder.getSurface(), true);
    }

    public void stopRecord() {
        // Released and cleared before the recorder stops, so draw() stops rendering into its
        // surface first.
        mRecordSurface.release();
        mRecordSurface = null;
        videoRecorder.stopRecord();
    }

    public ByteBuffer takePicture(boolean continuous) {
        // A single picture blanks the next displayed frame; continuous capture leaves the preview
        // as it is.
        if (!continuous)
            takingPicture = true;
        return cameraProvider.takePicture();
    }

    public int getWidth() {
        return cameraProvider.getWidth();
    }
    public int getHeight() {
        return cameraProvider.getHeight();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Enlarges the quad so that xOffset pixels at the left and right edges and yOffset pixels at
     * the top and bottom fall outside the surface. For a 640-wide source with xOffset 40,
     * widthRatio = 640 / 560 ≈ 1.143 and xOffsetRatio ≈ 0.071.
     */
    public void setOffset(int xOffset, int yOffset) {
        widthRatio = (float) getWidth() / (getWidth() - (xOffset * 2));
        heightRatio = (float) getHeight() / (getHeight() - (yOffset * 2));
        xOffsetRatio = (widthRatio - 1) / 2;
        yOffsetRatio = (heightRatio - 1) / 2;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    private void init(SurfaceHolder holder) {
        // Stays false if any step below throws, so draw() keeps skipping frames.
        isInit = false;

        cameraProvider.registerHandler(mHandler);
        cameraProvider.registerHandler(parentHandler);
        buffers = cameraProvider.getBuffer();

        // FLAG_RECORDABLE picks an EGL config that can also drive encoder input surfaces, which
        // startRecord later wraps on this same core.
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mDisplaySurface = new WindowSurface(mEglCore, holder.getSurface(), false);
        mDisplaySurface.makeCurrent();

        String vertexShader = Reader.readTextFileFromRawResource(ctx, R.raw.calnelix_vertex_shader_source);
        String fragmentShader = Reader.readTextFileFromRawResource(ctx, R.raw.calnelix_fragment_shader_source);
        mProgram = OpenGL.compileProgram(vertexShader, fragmentShader);
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
        mTexHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");

        mTex2DHandle = OpenGL.genTextureHandle();
        // Unit 0 matches the glUniform1i(mTexHandle, 0) call in drawScreen; the filter and wrap
        // settings are texture state, so they still apply after each glTexImage2D re-upload.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTex2DHandle);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        isInit = true;
    }
    private void cleanUp(SurfaceHolder holder) {
        isInit = false;

        // Unregistering stops further NEW_FRAME messages, and nulling mEglCore makes draw() return
        // early for any message already queued.
        cameraProvider.unregisterHandler(mHandler);
        cameraProvider.unregisterHandler(parentHandler);
        mDisplaySurface.release();
        mDisplaySurface = null;
        mEglCore.release();
        mEglCore = null;
        buffers = null;
        GLES20.glDeleteProgram(mProgram);
    }

    private CameraProvider cameraProvider;

    private boolean takingPicture = false;
    private void draw() {
        // Draws only once the provider has reported a connection, init has finished and the EGL
        // core is still alive.
        if (!connected) return;
        if (!isInit) return;
        if (mEglCore == null) return;

        // display
        if (takingPicture) {
            drawBlackScreen(mDisplaySurface);
            // Reset so each non-continuous picture blanks only one frame.
            takingPicture = false;
        } else {
            drawScreen(mDisplaySurface, orientation);
        }

        // record
        if (mRecordSurface != null)
            drawScreen(mRecordSurface, recordConfig.getOrientation());
    }

    private void drawBlackScreen(EglSurfaceBase surface) {
        // The display and record surfaces share one context, so the target surface must be made
        // current before any GL call.
        surface.makeCurrent();

        GLES20.glViewport(0, 0, surface.getWidth(), surface.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0f, 0f, 0f, 1f);

        surface.swapBuffers();
    }

    private void drawScreen(EglSurfaceBase surface, int orientation) {
        surface.makeCurrent();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, surface.getWidth(), surface.getHeight());

        // Built fresh each frame. rotateM post-multiplies, so vertices are rotated first and then
        // scaled along screen axes. Orientations 0 and 2 rotate by 90 or 270 degrees and lay the
        // image's width along screen y, so heightRatio goes on x and widthRatio on y. Orientation
        // 1 gets no rotation.
        float[] mMVPMatrix = new float[16];
        Matrix.setIdentityM(mMVPMatrix, 0);
        if (orientation % 2 == 0)
            Matrix.scaleM(mMVPMatrix, 0, heightRatio * scaleFactor, widthRatio * scaleFactor, 1f);
        else
            Matrix.scaleM(mMVPMatrix, 0, widthRatio * scaleFactor, heightRatio * scaleFactor, 1f);
        switch (orientation) {
            case 0:
                Matrix.rotateM(mMVPMatrix, 0, 90f, 0f, 0f, 1f);
                break;
            case 3:
                Matrix.rotateM(mMVPMatrix, 0, 180f, 0f, 0f, 1f);
                break;
            case 2:
                Matrix.rotateM(mMVPMatrix, 0, 270f, 0f, 0f, 1f);
                break;
        }

        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, floatsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);
            GLES20.glVertexAttribPointer(mTexCoordHandle, floatsPerTexCoord, GLES20.GL_FLOAT, false, texCoordsStride, texCoordsBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTex2DHandle);
                // Re-specifies the whole texture from the current buffer on every frame, one
                // luminance byte per pixel, so the buffer must hold width * height bytes.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                        cameraProvider.getWidth(), cameraProvider.getHeight(), 0, GLES20.GL_LUMINANCE,
                        GLES20.GL_UNSIGNED_BYTE, buffers[currentIndex]);
                GLES20.glUniform1i(mTexHandle, 0);
                // Six vertices, forming the two triangles of the quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
            GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

        surface.swapBuffers();
    }

    private RecordConfig recordConfig;
    private VideoRecorder videoRecorder;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        init(holder);
    }
    /**
     * Nothing to do here, since drawScreen and drawBlackScreen read the surface size on every
     * frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cleanUp(holder);
    }
}
