/*
 * Declares the calls an engine view must accept beyond input and lifecycle: setting a frame rate
 * value and resetting it.
 */
package com.garsanex.android.xgen;

import android.view.View;

/**
 * The engine surface, GL or Vulkan: it takes the input events and follows the activity's pause
 * and resume.
 */
public interface XGenSurfaceView extends View.OnKeyListener, View.OnTouchListener, View.OnGenericMotionListener {
    void onPause();

    void onResume();

    void setFrameRate(int value);

    void resetFrameRate();
}
