/*
 * Hosts the Vulkan renderer in a SurfaceView, forwarding touch, generic-motion and key input to
 * XGenEngineStarter and reporting display-cutout safe insets to it. The surface callbacks drive
 * the draw thread: the first surfaceChanged() creates and starts it, later calls pass the new
 * surface and size through surfaceRebuild(), and surfaceDestroyed() pauses it and releases the
 * native surface. onPause() and onResume() become setPause() calls while a surface exists.
 * Otherwise needResume records whether drawing should restart once the next surface arrives.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

public class XGenVulkanSurfaceView extends SurfaceView implements SurfaceHolder.Callback, XGenSurfaceView 
{
	private XGenEngineStarter engine = null;
	private Activity activity;
	private XGenVulkanSurfaceDrawThread vulkanDrawThread = null;
	/**
	 * True from surfaceChanged() until surfaceDestroyed(); pause and resume reach the thread only
	 * while it is true.
	 */
	private boolean surfaceExists = false;
	private boolean needResume = false;
	/**
	 * Holds the last format given to surfaceChanged(); a change is only logged.
	 */
	private int activeSurfaceFormat = -1;

	public XGenVulkanSurfaceView(Activity activity, XGenEngineStarter engine)
	{
		super(activity);
		
		this.engine = engine;
		this.activity = activity;
		
		SurfaceHolder holder = getHolder();
		
		holder.addCallback(this);
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		this.setOnKeyListener(this);
		this.setOnTouchListener(this);
		this.setOnGenericMotionListener(this);

		this.setFitsSystemWindows(true);
		
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view created");
	}

	/**
	 * Stops and joins the draw thread if the view is collected while the thread still runs.
	 */
	@Override
	public void finalize()
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view finalize called");
		if (vulkanDrawThread != null) {
		   vulkanDrawThread.requestStop();
		   vulkanDrawThread = null;
		}
	}
	
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		super.onApplyWindowInsets(insets);
		Log.d("XGEN", "XGenVulkanSurfaceView::onApplyWindowInsets");
		// Safe insets are reported only on API 28 and later, only in short-edges cutout mode and
		// only when a cutout exists; the insets are returned unchanged in every case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
	        int layoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
	        if (layoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
	        {
	            return insets;
	        }
	        View decorView = activity.getWindow().getDecorView();  
	        WindowInsets windowInsets = decorView.getRootWindowInsets();
	        DisplayCutout cutout = windowInsets.getDisplayCutout();
	        if ( cutout == null ) {
	        	return insets;
	        }
			int orientation = getResources().getConfiguration().orientation;
	        int cutout_left = cutout.getSafeInsetLeft();
	        int cutout_right = cutout.getSafeInsetRight();
	        int cutout_top = cutout.getSafeInsetTop();
	        int cutout_bottom = cutout.getSafeInsetBottom();
	        Log.d("XGEN", "XGenVulkanSurfaceView::onApplyWindowInsets-> cutout: left=" + cutout_left + ", right=" + cutout_right + ", top=" + cutout_top + ", bottom=" + cutout_bottom+", orientation="+orientation);
	        XGenEngineStarter.onWindowIntentChanged(orientation, cutout_left, cutout_right, cutout_top, cutout_bottom);
		}
		return insets;
	}

	public boolean onGenericMotion(View v, MotionEvent event)
	{
		if (engine != null) {
			engine.onGenericMotion(v, event);
		}
		
		return true;
	}
	
	/**
	 * Volume keys return false so the system handles them; every other key is consumed, and
	 * forwarded only when engine is set.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view on key");
		if (engine != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				return false;
			}

			XGenEngineStarter.onKey(v, keyCode, event);
		}
		
		return true;
	}
	
	/**
	 * Without a thread or surface, clearing needResume makes the next surfaceChanged() leave an
	 * existing thread paused.
	 */
	public void onPause()
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view on pause");
		if ((vulkanDrawThread != null) && (surfaceExists))
		{
			vulkanDrawThread.setPause(true);
		} else {
			needResume = false;
		}
	}

	/**
	 * Without a surface, the resume is kept in needResume and applied by the next surfaceChanged()
	 * that rebuilds an existing thread.
	 */
	public void onResume()
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view on resume");
		if ((vulkanDrawThread != null) && (surfaceExists))
		{
			vulkanDrawThread.setPause(false);
		} else {
			needResume = true;
		}
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		if (engine != null) {
			engine.onTouch(v, event);
		}
		return true;
	}

	/**
	 * 60 fps gives a 16 ms interval in the draw thread.
	 */
	public void resetFrameRate()
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface reset frame rate");
		if(vulkanDrawThread != null) {
			vulkanDrawThread.setFrameRate(60);
		}
	}
	
	public void setFrameRate(int frameRate)
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface set frame rate");
		if(vulkanDrawThread != null) {
			vulkanDrawThread.setFrameRate(frameRate);
		}
	}
	
	/**
	 * The first call builds the thread from getHolder(), whose frame gives the starting size, and
	 * blocks until run() starts; width and height here matter only to later calls, which rebuild
	 * the surface.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view changed "+width+"x"+height);
		if(vulkanDrawThread == null) {
			surfaceExists = true;
			vulkanDrawThread = new XGenVulkanSurfaceDrawThread(activity, getHolder(), engine);
			vulkanDrawThread.requestStart();
			activeSurfaceFormat = format;
		} else {
			if (activeSurfaceFormat != format) {
				Log.d("XGEN", "Vulkan-> Android Vulkan surface view changed: new format "+ activeSurfaceFormat + "->" +format);
				activeSurfaceFormat = format;
			}
			surfaceExists = true;
			vulkanDrawThread.surfaceRebuild(holder, width, height);
			// Applies a resume that arrived, or drawing that was running, while the surface was gone.
			if (needResume) {
				needResume = false;
				vulkanDrawThread.setPause(false);
			}
		}		
	}

	/**
	 * Only logs; the thread is created in surfaceChanged(), which comes with the size.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view created");
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("XGEN", "Vulkan-> Android Vulkan surface view destroyed");
		if (vulkanDrawThread != null) {
			// Cleared first so onResume() defers until the next surfaceChanged(). Pausing finishes
			// native work before the surface is released; a thread that was drawing resumes with
			// the next surface even when no onResume() comes between.
			surfaceExists = false;
			needResume = !vulkanDrawThread.isPaused();
			vulkanDrawThread.setPause(true);
			vulkanDrawThread.surfaceDestroyed();
		}		
	}
}
