/*
 * Stand-in for grafika's EGL helpers (see EglCore): an EGL window surface over an Android Surface.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.view.Surface;

public class WindowSurface extends EglSurfaceBase {
    private Surface mSurface;
    private boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        int[] attributes = {EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreateWindowSurface(eglCore.mEGLDisplay, eglCore.mEGLConfig,
                surface, attributes, 0);
        if (mEGLSurface == null || mEGLSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create an EGL window surface");
        }
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void release() {
        EGL14.eglDestroySurface(mEglCore.mEGLDisplay, mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
