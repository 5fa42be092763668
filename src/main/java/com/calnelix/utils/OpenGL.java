/*
 * Sets up GLES 2 shader programs and texture names, and must run on a thread with a current GL
 * context. compileProgram sends each source through compileShader and then links the two results.
 * A failed compile or link is logged with the driver's info log, and the caller gets handle 0
 * instead of an exception.
 */
package com.calnelix.utils;

import android.opengl.GLES20;
import android.util.Log;

public class OpenGL {
    private static final String TAG = "OpenGL";

    /**
     * Compiles both shaders and links them into a GLES 2 program; returns its handle, or 0 when a
     * shader does not compile or the program does not link.
     */
    public static int compileProgram(String vertexSource, String fragmentSource) {
        // Both shaders are compiled before either result is checked, so a bad fragment shader
        // still gets its log even when the vertex shader failed too.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        // The link status comes back through a one-element array, the GLES20 way of returning
        // values.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "cannot link program: " + GLES20.glGetProgramInfoLog(program));
            // The unlinked program object is deleted here, so a caller only ever receives 0 and
            // has nothing to free.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static int genTextureHandle() {
        int[] textures = new int[1];
        // Reserves one unused texture name; the texture is neither bound nor configured here, so
        // the caller must do both before use.
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE; the shader object is then deleted and 0 stands for failure.
        if (status[0] == 0) {
            Log.e(TAG, "cannot compile shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
