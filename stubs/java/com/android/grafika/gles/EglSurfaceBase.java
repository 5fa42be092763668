/*
 * Stand-in for grafika's EGL helpers (see EglCore): an EGL surface of an EglCore's display.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public class EglSurfaceBase {
    protected EglCore mEglCore;
    protected EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mEglCore.mEGLDisplay, mEGLSurface, mEGLSurface,
                mEglCore.mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(mEglCore.mEGLDisplay, mEGLSurface);
    }

    public int getWidth() {
        return query(EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return query(EGL14.EGL_HEIGHT);
    }

    private int query(int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(mEglCore.mEGLDisplay, mEGLSurface, what, value, 0);
        return value[0];
    }
}
