/*
 * Runs the Vulkan renderer on its own thread and coordinates it with the Android view that owns
 * the surface. requestStart() launches the thread and blocks until run() says it is active. run()
 * then initializes the native renderer with app paths, the surface and its size, sets the content
 * scale, and draws frames until requestStop() clears runFlag. New surfaces reach the loop through
 * surfaceRebuild() under lock, and setPause() pauses or resumes drawing through a handshake on
 * pauseLock. displayVulkan() and deleteSurfaceVulkan() each run only after claiming the
 * renderAvailable token with compareAndSet.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XGenVulkanSurfaceDrawThread extends Thread 
{
	private Activity activity = null;
	
    //  Threads states
	private final AtomicBoolean threadIsActive = new AtomicBoolean(false);
	/**
	 * Cleared by requestStop(); the loop checks it once per pass, so the thread leaves after the
	 * current frame and any pause wait.
	 */
	private final AtomicBoolean runFlag = new AtomicBoolean(false);
	/**
	 * pauseFlag and pauseSuccess form the pause handshake: setPause() sets pauseFlag and waits for
	 * run() to set pauseSuccess after completeWorkVulkan(), then clears pauseSuccess for the next
	 * pause.
	 */
	private final AtomicBoolean pauseFlag = new AtomicBoolean(false);
	private final AtomicBoolean pauseSuccess = new AtomicBoolean(false);
	/**
	 * Set by surfaceRebuild() and consumed by the loop, which then re-reads the surface and size.
	 */
	private final AtomicBoolean needRebuildSurface = new AtomicBoolean(false);
	/**
	 * Token taken by whichever of the render loop or surfaceDestroyed() wins compareAndSet(true,
	 * false).
	 */
	private final AtomicBoolean renderAvailable = new AtomicBoolean(false);
	
	//	Access to big engine objects
	private final float frameRate = 1.0f/60.0f;
	private XGenEngineStarter engine = null;
	private SurfaceHolder surfaceHolder = null;
	private Surface surface = null;
	private int width = 0;
	private int height = 0;
	/**
	 * Milliseconds between frames; it stays 0 until setFrameRate() sets it, and while it is 0 the
	 * loop is unpaced. It is volatile so a write from another thread is seen by the loop.
	 */
	private volatile long frameInterval = 0;
	/**
	 * Starts at 0, so the first paced frame computes a negative sleep and does not wait.
	 */
	private long lastFrameTime = 0;
	 
	// Access to engine objects
	private final Lock lock = new ReentrantLock();
	
	// Using lock for wait and signal
	private final Lock startLock = new ReentrantLock();
	private final Lock pauseLock = new ReentrantLock();
	private final Condition startCondition = startLock.newCondition();
	private final Condition pauseCondition = pauseLock.newCondition();
	/**
	 * Both conditions share pauseLock: run() signals pauseCondition once paused and waits on
	 * resumeCondition until pauseFlag is cleared.
	 */
	private final Condition resumeCondition = pauseLock.newCondition();

	public XGenVulkanSurfaceDrawThread(Activity activity, SurfaceHolder surfaceHolder, XGenEngineStarter engine) 
	{		
		this.activity = activity;
		this.surfaceHolder = surfaceHolder;
		this.engine = engine;
		surface = surfaceHolder.getSurface();
		// The starting size comes from the holder's frame; later sizes arrive through
		// surfaceRebuild().
		width = this.surfaceHolder.getSurfaceFrame().width();
		height = this.surfaceHolder.getSurfaceFrame().height();
		renderAvailable.set(true);
		setPriority(Thread.MAX_PRIORITY);
		Log.d("XGEN", "Vulkan-> draw thread created");
	}

	/**
	 * Returns only after run() has set threadIsActive, so a setPause() made right after it is not
	 * dropped as inactive. A second call throws from Thread.start().
	 */
	public void requestStart()
	{
	    runFlag.set(true);
	    super.setName("XGenVulkanSurfaceDrawThread");
	    super.start();
	    startLock.lock();
	    try {
	    	// Rechecking the flag handles a signal sent before this await, and spurious wakeups.
	    	while(!threadIsActive.get()) {
	    		startCondition.await();
	    	}
	    }catch(InterruptedException e) {
	    	Log.d("XGEN", "Vulkan-> request start exception: "+e.getMessage());
		}finally {
			startLock.unlock();
		}
	    Log.d("XGEN", "Vulkan-> draw thread started (main Android thread)");
	}
	
	/**
	 * setPause(false) wakes a loop parked in the pause wait so it can see runFlag cleared and
	 * leave; join() then waits for completeWorkVulkan() and destroyVulkan(). An interrupted join
	 * is retried until the thread ends.
	 */
	public void requestStop()
	{
		Log.d("XGEN", "Vulkan-> draw thread request stop");
	    runFlag.set(false);		
	    setPause(false);
    	boolean retry = true;
	    while(retry) {
	        try {
		        if(this.isAlive()) {
		            this.join();
		        }
	        	retry = false;	        	 
	        }catch (InterruptedException e) {}
	    }
	    
	    Log.d("XGEN", "Vulkan-> draw thread request stop exit");
	}

	public void run() 
	{
		Log.d("XGEN", "Vulkan-> draw thread run method (Vulkan thread)");
		try {
		    // requestStart() is released before any native setup, so its caller is not blocked by
		    // initialization.
		    startLock.lock();
		    try {
	    		threadIsActive.set(true);
	    		startCondition.signalAll();
	    	}catch(Exception e) {
			    Log.d("XGEN", "Vulkan-> "+e.getMessage());
	    	}finally{
	    		startLock.unlock();
	    	}
	    	
		    String[] apkFilePathPointer = {activity.getApplicationInfo().sourceDir, 
					  			   	       Environment.getExternalStorageDirectory().toString(), 
					  			   	       activity.getFilesDir().toString(), 
					  			   	       activity.getApplicationInfo().dataDir,
					  			   	       activity.getApplicationInfo().nativeLibraryDir,
					  			           activity.getApplicationInfo().publicSourceDir};
			  	
	    	// The shared surface and size are copied under lock so a concurrent surfaceRebuild()
	    	// cannot mix old and new values.
	    	lock.lock();
		    Surface surface = this.surface;
			int width = this.width;
			int height = this.height;
			lock.unlock();
			    
			initVulkanXGenMain(apkFilePathPointer, surface, width, height);
		    Log.d("XGEN", "Vulkan-> init method call (Vulkan thread)");

			// Derive the contentScaleFactor from the display density, clamped to [1, 4]
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			float delta = 0.5f;
			// Example: density 3.0 gives 2.5, density 1.0 gives 0.5 and is raised to 1.0, and
			// density 5.0 gives 4.5 and is capped at 4.0.
			float contentFactor = Math.min(4.0f, Math.max(1.0f, metrics.density - delta));
			Log.d("XGEN", String.format("Vulkan-> Set contentScaleFactor density:%f, scale:%f, w:%d, h:%d", metrics.density, contentFactor, width, height));
			XGenEngineStarter.setContentScaleFactor(contentFactor, width, height);
	    
		    reshapeVulkan(width, height);
		    Log.d("XGEN", "Vulkan-> reshape method call (Vulkan thread)");			

		    while(runFlag.get()) {
		        if(runFlag.get()) {
					if (needRebuildSurface.get()) {
				    	lock.lock();
					    surface = this.surface;
					    width = this.width;
					    height = this.height;
					    // Cleared with this snapshot, so a surfaceRebuild() during the rebuild sets
					    // it again and its surface and size are rebuilt next.
					    needRebuildSurface.set(false);
				    	lock.unlock();
				    	// Re-reads the holder's surface with no delay until it is valid, and
				    	// stores it back for later snapshots.
				    	while(!surface.isValid()) {
						    Log.d("XGEN", "Vulkan-> Not valid surface (Vulkan thread)");
					    	lock.lock();
				    	    surface = surfaceHolder.getSurface();
				    	    this.surface = surface;
				    	    lock.unlock();
				    	}
				    	
					    rebuildVulkan(surface, width, height);
						// Putting the token back after a rebuild also lets drawing restart after
						// surfaceDestroyed() took it.
						renderAvailable.set(true);
					}
					
					// Draws only when the token is free; while surfaceDestroyed() holds it, this
					// pass skips drawing.
					if (renderAvailable.compareAndSet(true, false)) {
				        displayVulkan();
						renderAvailable.set(true);
			        }

					// Paced as XGenGLRenderer paces, once setFrameRate has set a positive interval.
					if (frameInterval > 0) {
						long nowTime = System.currentTimeMillis();
						// With frameInterval 16 and last 1000, now 1010 gives a sleep of 6 and
						// last 1016; now 1030 gives -14, no sleep and last 1030, so lateness is
						// not carried into later frames.
						long sleepTime = frameInterval - (nowTime - lastFrameTime);
						lastFrameTime = nowTime + Math.max(0, sleepTime);
						if (sleepTime > 0) {
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
		        }
		        
			    // Checked after each frame: native work finishes before pauseSuccess is signaled,
			    // and await releases pauseLock so setPause(false) can take it and signal the
			    // resume.
			    pauseLock.lock();
			    try {
				    if(pauseFlag.get()) {
				    	completeWorkVulkan();
				    	pauseSuccess.set(true);
				    	pauseCondition.signalAll();		        
				        Log.d("XGEN", "Vulkan-> draw thread pause success (Vulkan thread)");
					    while(pauseFlag.get()) {
					    	resumeCondition.await();
					    }
				        Log.d("XGEN", "Vulkan-> draw thread resume success (Vulkan thread)");
				    }
			    }catch(InterruptedException e) {
				    Log.d("XGEN", "Vulkan-> "+e.getMessage());
				}finally{
					pauseLock.unlock();
				}
		    }
		    
			// Native work is drained before the renderer is destroyed; the finally block clears
			// threadIsActive even if an exception ends the loop, so later setPause() calls return
			// early.
			completeWorkVulkan();
		    destroyVulkan();
            threadIsActive.set(false);
	    }catch(Exception e) {
		    Log.d("XGEN", "Vulkan-> "+e.getMessage());
	    }finally {
		    threadIsActive.set(false);
	    }
	}
	
	/**
	 * Integer division: 60 fps gives 16 ms and 30 gives 33, while above 1000 fps the interval
	 * becomes 0 and pacing stops. Zero or negative values are only logged and keep the previous
	 * interval.
	 */
	public void setFrameRate(int fps) 
	{
		if (fps > 0)
			frameInterval = 1000 / fps;
		else
			Log.d("XGEN", String.format("Vulkan-> Wrong fps value %d!", fps));
	}
	
	/**
	 * A pause blocks the caller until the loop reports it has paused, the thread ends, or 30 waits
	 * of 100 ms (about 3 s) pass; pauseSuccess is cleared in each case. A resume signals one
	 * waiter without waiting. Calls made while the thread is inactive, or that match the current
	 * state, return at once.
	 */
	public void setPause(boolean state) 
	{	    
		Log.d("XGEN", "Vulkan-> draw thread set pause (main Android thread)");
		if(!threadIsActive.get()) {
			Log.d("XGEN", "Vulkan-> thread is not active (main Android thread)");
			return;
		}
		
		if(pauseFlag.get() == state) {
			Log.d("XGEN", "Vulkan-> draw thread set pause exit (main Android thread)");
			return;
		}
		
		pauseLock.lock();
		try {
			pauseFlag.set(state);
			if(pauseFlag.get()) {
				int counter = 0;
				while(!pauseSuccess.get() && threadIsActive.get() && counter < 30) {
					pauseCondition.await(100, TimeUnit.MILLISECONDS);
					counter++;
				}
				pauseSuccess.set(false);
			}else {
				resumeCondition.signal();
			}
		}catch(InterruptedException e) {
			Log.d("XGEN", "Vulkan-> "+e.getMessage());
		}finally {
			pauseLock.unlock();
		}
		
		Log.d("XGEN", "Vulkan-> draw thread set pause success (main Android thread)");	
	}
	
	public void surfaceDestroyed() 
	{
		//  Wait up to one second for the render loop to release the surface
		try {
			int counter = 0;
			// counter is in milliseconds: up to 100 sleeps of 10 ms. On success renderAvailable
			// stays false until a rebuild. The claim is tried only before the limit, so a claim
			// made always leaves counter under it.
			while(counter < 1000 && !renderAvailable.compareAndSet(true, false)) {
				Thread.sleep(10);
				counter += 10;
			}
			
			// The native surface is deleted only when the token was claimed; otherwise pending
			// native work is finished and the native window released without it.
			if(counter < 1000) {
				deleteSurfaceVulkan();
			}else {
				Log.d("XGEN", "Vulkan-> try pause without delete surface");
				completeWorkVulkan();
				releaseNativeVulkanWindow();
			}
		}catch(InterruptedException e) {
			Log.d("XGEN", "Vulkan-> surface destroyed call exception" + e.getMessage());	
		}	    
	}   
	   
	public boolean isPaused()
	{
		return pauseFlag.get();
	}

	/**
	 * The loop applies the new holder, surface and size at the start of its next pass.
	 */
	public void surfaceRebuild(SurfaceHolder holder, int width, int height) 
	{		
		lock.lock();
		this.surfaceHolder = holder;
		this.surface = holder.getSurface();
		this.width = width;
		this.height = height;
		needRebuildSurface.set(true);
		lock.unlock();
	}
	
	public native void displayVulkan();

	public native void completeWorkVulkan();
	
	/**
	 * deleteSurfaceVulkan() and releaseNativeVulkanWindow() are called only from
	 * surfaceDestroyed(), on the caller's thread, not the render thread.
	 */
	public native void deleteSurfaceVulkan();	
	
	public native void destroyVulkan();
	
	public native void initVulkan(Object surface, int width, int height);

	public native void initVulkanXGenMain(String []params, Object surface, int width, int height);
	
	public native void rebuildVulkan(Object surface, int width, int height);
	
	public native void releaseNativeVulkanWindow();
	
	public native void reshapeVulkan(int width, int height);
}
