/*
 * Picks the EGL framebuffer configuration for an OpenGL ES 2 surface: chooseConfig asks EGL for
 * every config with at least 5/6/5 colour bits and a 16-bit depth buffer, then scans them and
 * keeps the one with the deepest depth buffer. The one-element mValue array is shared scratch
 * space for both the config count and each attribute query, so chooseConfig must allocate it
 * before findConfigAttrib runs.
 */
package com.garsanex.android.xgen;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class XGenGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private int[] mValue;

    /**
     * Reads one attribute of a config through the shared buffer and falls back to defaultValue
     * when EGL reports failure, so a failed query counts as zero in the scan.
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                EGLConfig config, int attribute, int defaultValue) {

        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

    private static final String kTag = "Java Starter";

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        mValue = new int[1];
        int[] configSpec = new int[]{EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        // The first call passes no array, so EGL only writes the number of matching configs into
        // mValue[0], which sizes the array for the second call.
        if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        int numConfigs = mValue[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }


        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, mValue)) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int depth = 0;
        int champIndex = -1;
        // Select champion: deepest depth buffer first, then richer colour channels
        for (int i = 0; i < numConfigs; i++) {

            int candidateRed = findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0);
            int candidateGreen = findConfigAttrib(egl, display, configs[i],
                    EGL10.EGL_GREEN_SIZE, 0);
            int candidateBlue = findConfigAttrib(egl, display, configs[i],
                    EGL10.EGL_BLUE_SIZE, 0);
            int candidateDepth = findConfigAttrib(egl, display, configs[i],
                    EGL10.EGL_DEPTH_SIZE, 0);
            // A deeper depth buffer wins outright, but on equal depth a candidate replaces the
            // champion only if red, green and blue are all strictly larger. For example, after a
            // champion with depth 24 and 8/8/8 colour, a config with depth 24 and 8/8/10 is
            // skipped because its red is not larger.
            if (candidateDepth > depth ||
                    ((candidateDepth == depth) && candidateRed > red && candidateGreen > green && candidateBlue > blue)) {
                red = candidateRed;
                green = candidateGreen;
                blue = candidateBlue;
                depth = candidateDepth;
                champIndex = i;
            }

        }
        if (champIndex == -1) {
            Log.w(kTag, "Did not find sane config, using first");
        }
        EGLConfig config = numConfigs > 0 && champIndex != -1 ? configs[champIndex] : null;
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }
}
