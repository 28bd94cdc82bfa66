/*
 * Drives XGenMainActivity through Robolectric and checks what reaches the engine and the services
 * at each step, seeing the engine's side only through the printed lines LaunchedApp records. Each
 * test begins with LaunchedApp.launch(), which resets the GIServices singleton and the recorded
 * lines, so the assertions see only that launch. The content view holds the engine surface at
 * index 0. While the intro runs, it also holds an overlay at index 1 whose first child is the
 * intro video, and the helpers below depend on that order. Work done off the main thread is
 * awaited with LaunchedApp.waitFor rather than asserted at once.
 */
package com.garsanex.android.xgen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.elravo.giservices.GIServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static com.garsanex.android.xgen.LaunchedApp.engineSaid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static VideoViewCustom intro(Activity activity) {
        // Index 1 is the intro overlay, which exists only until the intro ends, so call this only
        // right after a launch.
        return (VideoViewCustom) ((ViewGroup) content(activity).getChildAt(1)).getChildAt(0);
    }

    /** LaunchedApp.launch() (backend, fresh services), then the app launched again with this intent. */
    private static ActivityController<XGenMainActivity> launchWith(Intent intent) throws Exception {
        LaunchedApp.launch();
        // The first launch leaves a GIServices instance behind; clearing the private static field
        // again makes the second activity create its own, as the first one did.
        Field instance = GIServices.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Same lifecycle chain as LaunchedApp.launch, but with the given intent, so onCreate sees
        // the test's extras and data.
        return Robolectric.buildActivity(XGenMainActivity.class, intent).create().start().resume().visible();
    }

    @Test
    public void launchShowsEngineSurfaceUnderMutedIntroAndStartsServices() throws Exception {
        XGenMainActivity activity = LaunchedApp.launch().get();
        SurfaceView surface = XGenEngineStarter.getInstance().getSurfaceViewAsSurfaceView();
        assertSame(surface, content(activity).getChildAt(0));
        assertTrue(surface instanceof XGenGLSurfaceView);
        VideoViewCustom intro = intro(activity);
        // The intro's source is the raw resource logo_splash, addressed through an
        // android.resource URI built from the package name.
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/logo_splash", shadowOf(intro).getVideoURIString());
        // Registers media info for the data source "intro" so the shadow player can be prepared;
        // handing that prepared player to the intro's listener shows that the listener starts
        // playback and mutes the engine.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro"), new ShadowMediaPlayer.MediaInfo());
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("intro");
        player.prepare();
        shadowOf(intro).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertTrue(engineSaid("XGenEngineStarter.setSoundGain(0)"));
        // The services start at launch: the backend receives at least one request, and with no
        // current Play Games player the sign-in fails back to the engine.
        assertNotNull(GIServices.GetInstance());
        assertTrue(LaunchedApp.waitFor(() -> LaunchedApp.backend.requests().size() > 0));
        assertTrue(LaunchedApp.waitFor(() -> engineSaid("GPGSHelper.onSignInFailedCallback()")));
        // Only ProviderInstaller's background check asks for Play services at launch
        assertTrue(LaunchedApp.waitFor(() -> !ShadowLog.getLogsForTag("GooglePlayServicesUtil").isEmpty()));
    }

    @Test
    public void introEndsOnTapCompletionOrPauseAndSoundReturns() throws Exception {
        // Three fresh launches, one for each way the intro can end: 0 taps the overlay, 1 reports
        // completion, 2 pauses and resumes the activity.
        for (int way = 0; way < 3; way++) {
            ActivityController<XGenMainActivity> app = LaunchedApp.launch();
            ViewGroup content = content(app.get());
            VideoViewCustom intro = intro(app.get());
            if (way == 0)
                content.getChildAt(1).performClick();
            else if (way == 1)
                shadowOf(intro).getOnCompletionListener().onCompletion(null);
            else
                app.pause().resume();
            // Every way removes the overlay, leaving only the engine surface, and restores the
            // engine's sound gain to 1.
            assertEquals(1, content.getChildCount());
            assertTrue(engineSaid("XGenEngineStarter.setSoundGain(1)"));
            if (way == 2)
                assertEquals(ShadowVideoView.STOP, shadowOf(intro).getCurrentVideoState());
        }
    }

    @Test
    public void launchAndNewIntentsReachEngineAsSystemEvents() throws Exception {
        // The URI holds a quote and a backslash so the test can see both escaped in the JSON the
        // engine receives.
        ActivityController<XGenMainActivity> app = launchWith(
                new Intent(Intent.ACTION_VIEW, Uri.parse("xgen://open?q=a\"b\\c")).putExtra("userInfo", "push"));
        // A userInfo of "push" at launch is reported as a server notification, and the ACTION_VIEW
        // data becomes a separate uri event with \" and \\ escaped.
        assertTrue(engineSaid("XGenEngineStarter.onSystemEvent({\"type\":\"notification\", \"source\":\"server\"})"));
        assertTrue(engineSaid("XGenEngineStarter.onSystemEvent({\"type\":\"uri\", \"data\":\"xgen://open?q=a\\\"b\\\\c\"})"));
        // A later intent arrives through onNewIntent; a userInfo of "daily" is reported as a local
        // notification.
        app.newIntent(new Intent().putExtra("userInfo", "daily"));
        assertTrue(engineSaid("XGenEngineStarter.onSystemEvent({\"type\":\"notification\", \"source\":\"local\"})"));
        // Clearing first means the assertFalse below checks only what the integer extra produced:
        // a userInfo that is not a string yields no local notification event.
        LaunchedApp.clearLines();
        app.newIntent(new Intent().putExtra("userInfo", 7));
        assertFalse(engineSaid("XGenEngineStarter.onSystemEvent({\"type\":\"notification\", \"source\":\"local\"})"));
    }

    @Test
    public void lifecycleReachesEngineAndServices() throws Exception {
        ActivityController<XGenMainActivity> app = LaunchedApp.launch();
        XGenMainActivity activity = app.get();
        // Stopping reaches the engine as pause, then an "AMA event: Pause" line with an empty user
        // id and connection 0.0, then stop.
        app.pause().stop();
        assertTrue(engineSaid("XGenEngineStarter.nativeOnPause()"));
        assertTrue(engineSaid("AMA event: Pause {user_id=} {connection=0.0}"));
        assertTrue(engineSaid("XGenEngineStarter.nativeOnStop()"));
        LaunchedApp.clearLines();
        // Coming back reaches the engine as start, then resume, then the matching Resume event
        // line.
        app.restart().start().resume();
        assertTrue(engineSaid("XGenEngineStarter.nativeOnStart()"));
        assertTrue(engineSaid("XGenEngineStarter.nativeOnResume()"));
        assertTrue(engineSaid("AMA event: Resume {user_id=} {connection=0.0}"));
        // Each pair maps a requested orientation to the sensor variant the activity sets once it
        // resumes: portrait to sensor portrait, landscape to sensor landscape, sensor to full
        // sensor.
        for (int[] orientation : new int[][]{{ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR}}) {
            activity.setRequestedOrientation(orientation[0]);
            app.pause().resume();
            assertEquals(orientation[1], activity.getRequestedOrientation());
        }

        LaunchedApp.clearLines();
        // Only a trim level of TRIM_MEMORY_RUNNING_CRITICAL is forwarded as onLowMemory, not
        // RUNNING_LOW; a plain onLowMemory call is forwarded as well.
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(engineSaid("XGenEngineStarter.onLowMemory()"));
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(engineSaid("XGenEngineStarter.onLowMemory()"));
        LaunchedApp.clearLines();
        activity.onLowMemory();
        assertTrue(engineSaid("XGenEngineStarter.onLowMemory()"));

        SurfaceView surface = XGenEngineStarter.getInstance().getSurfaceViewAsSurfaceView();
        // Window focus toggles keep-screen-on on the engine surface, so the screen may sleep while
        // the app lacks focus.
        app.windowFocusChanged(true);
        assertTrue(surface.getKeepScreenOn());
        app.windowFocusChanged(false);
        assertFalse(surface.getKeepScreenOn());

        // Each result goes to the engine as nativeOnActivityResult with the request code and
        // result code (RESULT_OK is -1). Request code 5100 also fires the settings callback, and
        // 5001 fires the achievements-shown callback even when the result is cancelled.
        activity.onActivityResult(5100, Activity.RESULT_OK, null);
        assertTrue(engineSaid("XGenEngineStarter.nativeOnActivityResult(5100, -1)"));
        assertTrue(engineSaid("AndroidSystemService.onOpenAppSettingsCallback()"));
        activity.onActivityResult(5001, Activity.RESULT_CANCELED, null);
        assertTrue(engineSaid("GPGSHelper.onAchievementsShownCallback()"));
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(engineSaid("AndroidSystemService.onRequestPermissionsResultCallback(7, true)"));

        // Destroy reaches the engine and clears the XGenEngineStarter singleton, so getInstance()
        // returns null afterwards.
        app.pause().stop().destroy();
        assertTrue(engineSaid("XGenEngineStarter.nativeOnDestroy()"));
        assertNull(XGenEngineStarter.getInstance());
    }

    @Test
    public void keysTouchesAndGenericMotionReachEngine() throws Exception {
        XGenMainActivity activity = LaunchedApp.launch().get();
        SurfaceView surface = XGenEngineStarter.getInstance().getSurfaceViewAsSurfaceView();
        // A letter key is consumed by the surface and forwarded with its key code 29 and action 0
        // (ACTION_DOWN). KEYCODE_VOLUME_UP (24) is neither consumed nor forwarded, which leaves
        // volume to the system.
        assertTrue(surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(engineSaid("XGenEngineStarter.nativeOnKey(29, 0)"));
        assertFalse(surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(engineSaid("XGenEngineStarter.nativeOnKey(24, 0)"));
        // The activity lets volume-down through unconsumed but consumes back.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // Two pointers, with ids 0 and 5, at (1, 2) and (3, 4); the pointer-down action carries
        // index 1 in its index bits, which is the pointer whose id is 5.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 5;
        at[0].x = 1;
        at[0].y = 2;
        at[1].x = 3;
        at[1].y = 4;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // The engine gets the masked action 5 (ACTION_POINTER_DOWN) and the action index 1, then
        // all pointer ids, x values and y values as parallel arrays.
        assertTrue(engineSaid("XGenEngineStarter.nativeOnTouch(5, 1, [0, 5], [1.0, 3.0], [2.0, 4.0])"));
        // A vertical scroll of -1 on the first pointer, sent as a generic motion event from the
        // mouse source.
        at[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        surface.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0));
        // The line starts with the mouse source and ACTION_SCROLL as raw ints, then carries the
        // first pointer's coordinates 1 and 2 and the -1 scroll.
        assertTrue(engineSaid("XGenEngineStarter.nativeOnGenericMotion(8194, 8, 1, 2, 0, -1)"));
    }
}
