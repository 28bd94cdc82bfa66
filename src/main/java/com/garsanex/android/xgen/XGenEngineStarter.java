/*
 * Bridges one Android activity to the native engine. Loading the library happens when the class is
 * initialized. The constructor records the activity and itself in static fields and picks the
 * surface view. Every lifecycle, key, touch and motion callback is forwarded to a native method.
 * Only one starter is tracked at a time: constructing another replaces both static references, and
 * ondestroy clears them.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * Starts the engine: loads its native library, creates the surface it draws on (Vulkan where the
 * device declares Vulkan hardware support, GL otherwise) and passes lifecycle, input and system
 * events to it. The activity and the starter are kept statically for the rest of the package.
 */
public class XGenEngineStarter {
    public static boolean DEBUG = false;

    private static Activity mActivity = null;
    private static XGenEngineStarter mInstance = null;

    /**
     * Chosen once in the constructor and never replaced afterwards.
     */
    private final XGenSurfaceView surfaceView;
    // Kept only; nothing here checks it.
    private final String licenceKey;

    static {
        // Class initialization runs this before the constructor or any static native call, so the
        // natives are linked first. A missing library fails here with UnsatisfiedLinkError.
        System.loadLibrary("xgen");
    }

    public XGenEngineStarter(Activity activity, String licenceKey) {
        // Set before the surface view is built, so code that runs while it is being created
        // already finds the activity and the starter.
        mActivity = activity;
        mInstance = this;
        this.licenceKey = licenceKey;
        // Without a version argument, hasSystemFeature returns true for any declared Vulkan
        // hardware level.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL))
            surfaceView = new XGenVulkanSurfaceView(activity, this);
        else
            surfaceView = new XGenGLSurfaceView(activity, this);
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static XGenEngineStarter getInstance() {
        return mInstance;
    }

    /**
     * Drops the kept activity and starter once the activity is gone.
     */
    public static void ondestroy() {
        mActivity = null;
        mInstance = null;
    }

    public XGenSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public SurfaceView getSurfaceViewAsSurfaceView() {
        // Throws ClassCastException if the chosen surface view is not a SurfaceView.
        return (SurfaceView) surfaceView;
    }

    /**
     * Returns true when the engine consumed the key.
     */
    public static boolean onKey(View v, int keyCode, KeyEvent event) {
        // The action is KeyEvent's own value, such as ACTION_DOWN or ACTION_UP; the view itself is
        // not passed on.
        return nativeOnKey(keyCode, event.getAction());
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return nativeOnActivityResult(requestCode, resultCode);
    }

    public void onStart() {
        nativeOnStart();
    }

    public void onResume() {
        // The surface resumes before the engine here, while onPause pauses the engine before the
        // surface, so the engine's running time always lies inside the surface's.
        surfaceView.onResume();
        nativeOnResume();
    }

    public void onPause() {
        nativeOnPause();
        surfaceView.onPause();
    }

    public void onStop() {
        nativeOnStop();
    }

    public void onDestroy() {
        nativeOnDestroy();
    }

    /**
     * Every pointer of the event goes to the engine, with the masked action and the index of the
     * pointer it concerns.
     */
    public void onTouch(View v, MotionEvent event) {
        // Example: with two fingers down and the second one lifting, the action is
        // ACTION_POINTER_UP, the index is 1, and all three arrays still hold both pointers.
        // Pointer ids stay the same across events, while indexes may shift.
        int count = event.getPointerCount();
        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        nativeOnTouch(event.getActionMasked(), event.getActionIndex(), ids, xs, ys);
    }

    public void onGenericMotion(View v, MotionEvent event) {
        // Only the first pointer's position is sent. getAxisValue returns 0 for a scroll axis the
        // event lacks, so a plain move reports 0 for both scroll values.
        nativeOnGenericMotion(event.getSource(), event.getActionMasked(), event.getX(), event.getY(),
                event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL));
    }

    public void setFrameRate(int value) {
        surfaceView.setFrameRate(value);
    }

    public void resetFrameRate() {
        surfaceView.resetFrameRate();
    }

    // Native methods
    public static native void onSystemEvent(String json);
    public static native void onLowMemory();
    public static native void setContentScaleFactor(float scale, int width, int height);
    public static native void onWindowIntentChanged(int orientation, int left, int right, int top, int bottom);
    public native void setSoundGain(float gain);
    private static native boolean nativeOnKey(int keyCode, int action);
    private native boolean nativeOnActivityResult(int requestCode, int resultCode);
    private native void nativeOnStart();
    private native void nativeOnResume();
    private native void nativeOnPause();
    private native void nativeOnStop();
    private native void nativeOnDestroy();
    private native void nativeOnTouch(int action, int actionIndex, int[] ids, float[] xs, float[] ys);
    private native void nativeOnGenericMotion(int source, int action, float x, float y, float hscroll, float vscroll);
}
