/*
 * Robolectric tests of the Vulkan surface view, switched on through the Vulkan hardware feature,
 * checking through the engine's logged calls that its draw thread starts the native side,
 * completes work on pause, deletes and rebuilds the surface as surface callbacks arrive, and moves
 * between untimed and timed waits as the frame rate changes. A second test checks that a top
 * display cutout reaches the engine as insets with either surface view, and only while the window
 * lays out into the cutout. The feature flag is package-manager state that outlives a test, so it
 * is cleared after each one.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.garsanex.android.xgen.LaunchedApp.engineSaid;
import static com.garsanex.android.xgen.SurfaceTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VulkanSurfaceTest {
    /**
     * The launch path reads this feature to choose the surface view; the cutout test asserts that
     * choice for both values.
     */
    private static void vulkan(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, on);
    }

    @After
    public void noVulkan() {
        // Without this reset a later test would launch with the Vulkan view still selected.
        vulkan(false);
    }

    /** Gives the window a 80 px top cutout and dispatches insets again. */
    private static void cutOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Sets the cutout straight on the view root's insets state; requestApplyInsets then
        // dispatches it again, and the idle lets that dispatch run before the caller checks the
        // engine's lines.
        decor.getViewRootImpl().getInsetsController().getState()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        decor.requestApplyInsets();
        LaunchedApp.idle();
    }

    @Test
    public void drawThreadFollowsLifecycleSurfaceAndFramePacing() throws Exception {
        vulkan(true);
        ActivityController<XGenMainActivity> app = LaunchedApp.launch();
        XGenEngineStarter engine = XGenEngineStarter.getInstance();
        // This cast only holds because the feature was switched on before the launch.
        XGenVulkanSurfaceView view = (XGenVulkanSurfaceView) engine.getSurfaceView();
        // Robolectric's holder has no surface: give the view one with a real Surface and frame
        Surface surface = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2).getSurface();
        // Only the surface and frame are overridden, so the view sees a valid 640x480 surface
        // backed by the ImageReader.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 640, 480);
            }
        };
        // Replaces the shadow's private holder so the view's own holder hands out the overridden
        // surface and frame.
        Field fake = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
        fake.setAccessible(true);
        fake.set(shadowOf(view), holder);

        // Called directly, as the system would after the surface is created, to make the draw
        // thread set up Vulkan.
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        // Read from the private field so the test can watch the thread's state.
        Thread thread = (Thread) field(XGenVulkanSurfaceView.class, view, "vulkanDrawThread");
        // The draw thread runs on its own, so its first calls are awaited instead of checked at
        // once.
        assertTrue(LaunchedApp.waitFor(() -> engineSaid("XGenVulkanSurfaceDrawThread.reshapeVulkan(640, 480)")));
        assertTrue(engineSaid("XGenVulkanSurfaceDrawThread.initVulkanXGenMain(" + SurfaceTest.paths(app.get()) + ", " + surface + ", 640, 480)"));
        assertTrue(engineSaid("XGenEngineStarter.setContentScaleFactor(1, 640, 480)"));

        app.pause();
        // Pausing completes the engine's work and then parks the thread in an untimed wait.
        assertTrue(engineSaid("XGenVulkanSurfaceDrawThread.completeWorkVulkan()"));
        assertTrue(LaunchedApp.waitFor(() -> thread.getState() == Thread.State.WAITING));
        // Destroying the surface while paused deletes the native surface.
        view.surfaceDestroyed(holder);
        assertTrue(engineSaid("XGenVulkanSurfaceDrawThread.deleteSurfaceVulkan()"));
        // A resume without a surface waits for the next one
        app.resume();
        // Resuming alone does not wake the thread; it stays parked until a surface arrives.
        assertEquals(Thread.State.WAITING, thread.getState());
        // A surface after the first one is rebuilt at the new size, not initialised again.
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        assertTrue(LaunchedApp.waitFor(() -> engineSaid("XGenVulkanSurfaceDrawThread.rebuildVulkan(" + surface + ", 320, 240)")));

        // At 4 fps the thread sleeps between frames with a timeout, so its state turns
        // TIMED_WAITING.
        engine.setFrameRate(4);
        assertTrue(LaunchedApp.waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING));
        engine.resetFrameRate();
        // Integer division gives 1000 / 60 = 16 ms after the reset.
        assertEquals(1000L / 60, field(XGenVulkanSurfaceDrawThread.class, thread, "frameInterval"));

        // A surface recreated while the activity stays resumed draws again
        view.surfaceDestroyed(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 300, 200);
        assertTrue(LaunchedApp.waitFor(() -> engineSaid("XGenVulkanSurfaceDrawThread.rebuildVulkan(" + surface + ", 300, 200)")));
        // A second change while the first waits for a valid surface is rebuilt too
        CountDownLatch spinning = new CountDownLatch(2);
        ((XGenVulkanSurfaceDrawThread) thread).surfaceRebuild(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                spinning.countDown();
                return new Surface();
            }
        }, 100, 100);
        assertTrue(spinning.await(5, TimeUnit.SECONDS));
        ((XGenVulkanSurfaceDrawThread) thread).surfaceRebuild(holder, 200, 150);
        assertTrue(LaunchedApp.waitFor(() -> engineSaid("XGenVulkanSurfaceDrawThread.rebuildVulkan(" + surface + ", 200, 150)")));

        // Cleared so the completeWork line checked next can only come from finalize, not from the
        // earlier pause.
        LaunchedApp.clearLines();
        view.finalize();
        // finalize has already ended the thread by the time it returns.
        assertFalse(thread.isAlive());
        assertTrue(engineSaid("XGenVulkanSurfaceDrawThread.completeWorkVulkan()"));
        assertTrue(engineSaid("XGenVulkanSurfaceDrawThread.destroyVulkan()"));
        // Frees the ImageReader surface given to the holder.
        surface.release();
    }

    @Test
    public void cutoutInsetsReachEngineFromBothSurfaces() throws Exception {
        // Runs the same checks with the plain surface view first and then with the Vulkan one.
        for (boolean on : new boolean[]{false, true}) {
            vulkan(on);
            Activity activity = LaunchedApp.launch().get();
            assertEquals(on, XGenEngineStarter.getInstance().getSurfaceView() instanceof XGenVulkanSurfaceView);
            cutOut(activity);
            // The 80 px in this call is the top cutout set by cutOut.
            assertTrue(engineSaid("XGenEngineStarter.onWindowIntentChanged(1, 0, 0, 80, 0)"));
            // Only a window laid out into the short-edge cutout reports it
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            activity.getWindow().setAttributes(attributes);
            // Cleared so the line from the first cutout cannot satisfy the check below.
            LaunchedApp.clearLines();
            cutOut(activity);
            assertFalse(engineSaid("XGenEngineStarter.onWindowIntentChanged(1, 0, 0, 80, 0)"));
        }
    }
}
