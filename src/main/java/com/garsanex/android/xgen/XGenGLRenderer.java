/*
 * Drives the native engine from the GLSurfaceView render thread. The first surface creation hands
 * the native side six app and storage paths, later creations only re-initialise GL, each size
 * change reshapes the view, and each frame draws through displayGL. An optional frame cap set by
 * setFrameRate makes onDrawFrame sleep off whatever remains of the interval.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class XGenGLRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Static, so every instance reads the activity passed to the most recently constructed
	 * renderer.
	 */
	private static Activity mActivity;

    private static final int millisecondsInSecond = 1000;

	public XGenGLRenderer(Activity activity){
        mActivity = activity;
	}
	
	boolean inited = false;
    boolean contentScaleFactorInited = false;
	
	// Native methods
	public static native void initGLXGenMain(String[] apkFilePath);
	public static native void initGL();
	public static native  void displayGL();
	public static native void reshapeGL(int width, int height);

    public boolean isReady(){
        return inited;
    };
	
	@Override
	public void onDrawFrame(GL10 gl){
		displayGL();

        // With fps 30 the interval is 1000/30 = 33 ms, so a frame that comes 20 ms after the last
        // one sleeps 13 ms. The sleep is added to mLastFrameTime so the next gap is measured from
        // wake-up.
        if (mCustomFrameInterval > 0) {
            long nowTime = System.currentTimeMillis();
            long deltaTime = nowTime - mLastFrameTime;

            mLastFrameTime = nowTime;

            if (deltaTime < mCustomFrameInterval) {
                long sleepTime = mCustomFrameInterval - deltaTime;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mLastFrameTime += sleepTime;
            }
        }
    }
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
        if (!contentScaleFactorInited){
            contentScaleFactorInited = true;

            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();

            float density = metrics.density;

            // The scale is density minus a half, clamped to 1..4: a density of 3.0 gives 2.5, and
            // a density of 1.0 gives 1.
            float contentScaleFactor = Math.min(4, Math.max(1, density - 0.5f));

            Log.d("XGEN", String.format("Set contentScaleFactor density:%f, scale:%f, w:%d, h:%d", density, contentScaleFactor, width, height));

            XGenEngineStarter.setContentScaleFactor(contentScaleFactor, width, height);
        }

		reshapeGL(width, height);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (!inited){
            String apkFilePath = mActivity.getApplicationInfo().sourceDir;

            String extPath = Environment.getExternalStorageDirectory().toString();

			String filesDir = mActivity.getFilesDir().toString();
			String dataDir = mActivity.getApplicationInfo().dataDir;
			String libPath = mActivity.getApplicationInfo().nativeLibraryDir;
			String obbPath = mActivity.getApplicationInfo().publicSourceDir;
			// The native side receives the paths in this order: apk, external storage, files,
			// data, native libraries, public source.
			initGLXGenMain(new String[]{apkFilePath,extPath,filesDir,dataDir, libPath, obbPath});
			
			inited = true;
		}
		else{
			initGL();
		}
        mLastFrameTime = System.currentTimeMillis();
	}

    private long mCustomFrameInterval = 0, mLastFrameTime = 0;

    public void resetFrameRate() {
        mCustomFrameInterval = 0;
    }

    public void setFrameRate(int fps) {
        // An fps above 1000 gives an integer interval of 0, which onDrawFrame treats as no cap.
        if (fps > 0)
            mCustomFrameInterval = millisecondsInSecond / fps;
        else
            Log.d("XGEN", String.format("Wrong fps value %d!", fps));
    }
}
