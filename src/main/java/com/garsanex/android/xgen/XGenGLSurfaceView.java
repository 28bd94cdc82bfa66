/*
 * Hosts the engine's OpenGL ES 2 rendering and routes input and screen-cutout changes to it. The
 * constructor configures the EGL context and config chooser, registers the view as its own key,
 * touch and generic-motion listener, and attaches an XGenGLRenderer. Frame-rate calls are
 * delegated to that renderer, and input handlers forward to the engine and report events as
 * consumed.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

public class XGenGLSurfaceView extends GLSurfaceView implements XGenSurfaceView {
    private XGenGLRenderer renderer = null;
    private XGenEngineStarter engine;
    private Activity activity;

    public XGenGLSurfaceView(Activity act, XGenEngineStarter engine) {
        super(act);
        this.engine = engine;
        this.activity = act;
        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, which starts the render thread.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new XGenGLConfigChooser());
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The view takes focus so that key events reach onKey.
        requestFocus();
        setOnKeyListener(this);
        setOnTouchListener(this);
        setOnGenericMotionListener(this);
        // When the EGL context survives a pause, onSurfaceCreated is not called again, so the
        // renderer does not need to run initGL.
        setPreserveEGLContextOnPause(true);

        renderer = new XGenGLRenderer(act);
        setRenderer(renderer);

        setFitsSystemWindows(true);

        Log.d("XGEN", "Android OpenGL surface view created");
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        super.onApplyWindowInsets(insets);

        Log.d("XGEN", "XGenGLSurfaceView::onApplyWindowInsets");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Cutout safe insets are reported only when the window draws into the short-edge
            // cutout area; otherwise the insets pass through untouched.
            if(activity.getWindow().getAttributes().layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                return insets;

            // The safe insets come from the decor view's root insets rather than from the
            // argument, and are sent to the engine together with the current orientation.
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                int orientation = getResources().getConfiguration().orientation;

                int left = displayCutout.getSafeInsetLeft();
                int right = displayCutout.getSafeInsetRight();
                int top = displayCutout.getSafeInsetTop();
                int bottom = displayCutout.getSafeInsetBottom();

                Log.d("XGEN", "XGenGLSurfaceView::onApplyWindowInsets-> cutout: " + "left=" + left + ", " + "right=" + right + ", " + "top=" + top + ", " + "bottom=" + bottom + ", " + "orientation=" + orientation);
                XGenEngineStarter.onWindowIntentChanged(orientation, left, right, top, bottom);
            }
        }
        return insets;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event){
        if (engine != null)
            engine.onGenericMotion(v, event);
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // When engine is null, every key, the volume keys included, is still reported as consumed.
        if (engine != null){
            // Returning false for the volume keys lets the system change the volume, while every
            // other key is consumed.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                return false;//update Volume
            }
            XGenEngineStarter.onKey(v, keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (engine != null)
            engine.onTouch(v, event);
        return true;
    }

    @Override
    public void resetFrameRate() {
        renderer.resetFrameRate();
    }

    @Override
    public void setFrameRate(int value) {
        renderer.setFrameRate(value);
    }
}
