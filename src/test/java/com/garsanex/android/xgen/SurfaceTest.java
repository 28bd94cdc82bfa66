/*
 * Reaches into the engine's GL surface view by reflection to drive its renderer and config chooser
 * directly, since Robolectric runs no GL thread. The renderer test calls the
 * GLSurfaceView.Renderer callbacks in the order a real surface would and checks the recorded
 * engine lines. The chooser test feeds the chooser a hand-built EGL10 that reports chosen
 * attribute sizes. Both need a launched app, so that XGenEngineStarter.getInstance() has a surface
 * view.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import static com.garsanex.android.xgen.LaunchedApp.engineSaid;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
    /**
     * The field must be declared on owner itself, not inherited, or getDeclaredField throws
     * NoSuchFieldException.
     */
    static Object field(Class<?> owner, Object object, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The paths the engine's main gets, as the stand-in prints them. */
    static String paths(Activity activity) {
        // The order must match the engine's printed arguments exactly, since the whole line is
        // compared as one string.
        ApplicationInfo info = activity.getApplicationInfo();
        return Arrays.toString(new String[]{info.sourceDir, Environment.getExternalStorageDirectory().toString(),
                activity.getFilesDir().toString(), info.dataDir, info.nativeLibraryDir, info.publicSourceDir});
    }

    @Test
    public void rendererInitsThenReinitsScalesOnceAndPacesFrames() throws Exception {
        // Set before launch so the activity sees density 3.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        XGenMainActivity activity = LaunchedApp.launch().get();
        XGenEngineStarter engine = XGenEngineStarter.getInstance();
        XGenGLRenderer renderer = (XGenGLRenderer) field(XGenGLSurfaceView.class, engine.getSurfaceView(), "renderer");
        // The first surface creation runs the engine's main with the app's paths; only later
        // creations re-initialise GL.
        renderer.onSurfaceCreated(null, null);
        assertTrue(engineSaid("XGenGLRenderer.initGLXGenMain(" + paths(activity) + ")"));
        assertFalse(engineSaid("XGenGLRenderer.initGL()"));
        // The scale factor is sent for the first size only: 640 by 480 reaches
        // setContentScaleFactor, while the later 480 by 640 reaches only reshapeGL.
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onSurfaceChanged(null, 480, 640);
        // density 3 - 0.5
        assertTrue(engineSaid("XGenEngineStarter.setContentScaleFactor(2.5, 640, 480)"));
        assertFalse(engineSaid("XGenEngineStarter.setContentScaleFactor(2.5, 480, 640)"));
        assertTrue(engineSaid("XGenGLRenderer.reshapeGL(640, 480)"));
        assertTrue(engineSaid("XGenGLRenderer.reshapeGL(480, 640)"));

        long start = System.currentTimeMillis();
        renderer.onSurfaceCreated(null, null);
        assertTrue(engineSaid("XGenGLRenderer.initGL()"));
        // At 5 frames a second a frame lasts 1000 / 5 = 200 ms, so one draw must take at least
        // that long; after resetFrameRate a draw returns within it.
        engine.setFrameRate(5);
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 200);
        engine.resetFrameRate();
        start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start < 200);
    }

    @Test
    public void configChooserPicksDeepestDepthThenRicherColour() throws Exception {
        LaunchedApp.launch();
        GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) field(GLSurfaceView.class,
                XGenEngineStarter.getInstance().getSurfaceView(), "mEGLConfigChooser");
        assertTrue(chooser instanceof XGenGLConfigChooser);
        // Distinct anonymous instances; FakeEgl finds a config's sizes with indexOf, which
        // compares these by identity.
        EGLConfig[] configs = {new EGLConfig() { }, new EGLConfig() { }, new EGLConfig() { }, new EGLConfig() { }};
        // 8/8/8 beats 5/6/5 at equal depth, 8/8/5 does not beat 8/8/8; a deeper depth wins whatever its colour
        assertSame(configs[1], chooser.chooseConfig(new FakeEgl(Arrays.copyOf(configs, 3),
                new int[][]{{5, 6, 5, 16}, {8, 8, 8, 16}, {8, 8, 5, 16}}), null));
        assertSame(configs[2], chooser.chooseConfig(new FakeEgl(configs, new int[][]{{5, 6, 5, 16}, {8, 8, 8, 16}, {5, 6, 5, 24}, {8, 8, 8, 16}}), null));
        try {
            // With no configs the chooser throws IllegalArgumentException instead of returning
            // null.
            chooser.chooseConfig(new FakeEgl(new EGLConfig[0], new int[0][]), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** An EGL offering configs with the given {red, green, blue, depth} sizes (a Proxy would load the real EGL). */
    private static class FakeEgl implements EGL10 {
        /**
         * configs[i] reports the sizes in sizes[i].
         */
        private final EGLConfig[] configs;
        private final int[][] sizes;

        FakeEgl(EGLConfig[] configs, int[][] sizes) {
            this.configs = configs;
            this.sizes = sizes;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] out, int size, int[] count) {
            // A null array only reports the count, which supports the two-pass call: count first,
            // then fill.
            if (out != null)
                System.arraycopy(configs, 0, out, 0, configs.length);
            count[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            int[] size = sizes[Arrays.asList(configs).indexOf(config)];
            // Red, green and blue map to indices 0 to 2, and every other attribute, including the
            // depth size, reads index 3. A config not in configs gives index -1 and throws.
            value[0] = size[attribute == EGL_RED_SIZE ? 0 : attribute == EGL_GREEN_SIZE ? 1 : attribute == EGL_BLUE_SIZE ? 2 : 3];
            return true;
        }

        /**
         * The rest of EGL10 does nothing; each method returns false, null or 0.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }
}
