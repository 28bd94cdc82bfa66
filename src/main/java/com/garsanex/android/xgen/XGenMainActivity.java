/*
 * Hosts the engine's surface view and shows a skippable intro video over it on creation. It
 * forwards Android lifecycle, activity-result, permission, key, intent and memory callbacks to the
 * engine and to static managers for purchases, ads, social SDKs, expansion-file downloads and
 * analytics. onCreate builds the engine and the GPGS helper before any other callback runs, and
 * later callbacks dereference both without null checks. The intro's state lives in movieView and
 * movieLayout. Whichever comes first of a tap, the end of playback or onPause tears the intro down
 * through completeVideo and clears both fields. Incoming intents are turned into JSON system
 * events for the engine.
 */
package com.garsanex.android.xgen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.fmod.FMOD;

public class XGenMainActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used unguarded by every later lifecycle callback, so it must exist
     * before them.
     */
    private XGenEngineStarter engine = null;
    private GPGSHelper mGPGSHelper = null;
    /**
     * Non-null only while the intro video is attached; pauseVideo, resumeVideo and onPause test
     * both fields before touching them.
     */
    private VideoViewCustom movieView = null;
    private RelativeLayout movieLayout = null;
    private boolean mUsesCoverageAa = false;
    public static XGenMainActivity mActivity = null;

    static {
        // Runs once when the class is loaded, so the native library is present before onCreate
        // calls FMOD.init.
        System.loadLibrary("fmod");
    }

    /**
     * Builds a full-screen RelativeLayout holding a VideoViewCustom, stacks it over the engine
     * surface, and starts loading the raw resource logo_splash. It also wires tap and completion
     * so either one removes the overlay.
     */
    private void addVideoView(){
        final View surfaceView = engine.getSurfaceViewAsSurfaceView();

        ViewGroup.LayoutParams lpIntro = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        movieLayout = new RelativeLayout(this);
        movieLayout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams lpRel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lpRel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpRel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpRel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        movieLayout.setLayoutParams(lpRel);

        // Stored preference, defaulting to full volume 1.0, applied to both channels once the
        // player is prepared.
        final float volume = (float)AndroidSystemService.getDoublePreference("introVideoVolume", 1.0);

        movieView = new VideoViewCustom(this);

        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();        //Instanciate the metrics object
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);             //Fill the metrics object with the values
        int width = metrics.widthPixels;                    //Width of the screen in pixels
        int height = metrics.heightPixels;

        // The video is scaled to cover the screen at 16:9, so one side matches the screen and the
        // other overflows. Portrait 1080x2400 gives a ratio of 0.45, which is below 1.78, so width
        // becomes 2400*1.778=4266 and height stays 2400. A wide 2560x1080 screen gives 2.37, so
        // height becomes 2560/1.778=1440.
        double screenRatio =  (double)width/height;
        double videoRatio = 1920.0/1080.0;

        if(screenRatio < videoRatio){
            width = (int)(height * videoRatio);
        }
        else{
            height = (int)(width / videoRatio);
        }

        movieView.setDimensions(width, height);
        movieView.getHolder().setFixedSize(width, height);

        movieView.setFocusable(true);
        movieView.setFocusableInTouchMode(true);
        final XGenMainActivity activity = this;
        // Starts playback at the preference volume and sets the engine's sound gain to 0 so the
        // two audio sources don't overlap; completeVideo later restores it to 1.0.
        movieView.setOnPreparedListener(mp -> {
            if (mp != null) {
                try {
                    mp.start();
                    mp.setVolume(volume, volume);

                    activity.engine.setSoundGain(0.0f);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }

            }else{
                Log.e("VideoView", "MediaPlayer is null");
            }

        });

        // A tap anywhere on the overlay skips the intro. The fields are cleared afterwards so that
        // onPause, pauseVideo and resumeVideo no longer act on views that were removed.
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    completeVideo(surfaceView, movieView, movieLayout);
                    movieView = null;
                    movieLayout = null;
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Natural end of playback takes the same teardown path as a tap.
        movieView.setOnCompletionListener(mp -> {
            try {
                completeVideo(surfaceView, movieView, movieLayout);
                movieView = null;
                movieLayout = null;
            } catch(Exception e) {
                e.printStackTrace();
            }
        });

        movieView.requestFocus();

        // Puts the video's surface above the engine's surface; without this the engine surface
        // could be drawn over the video.
        engine.getSurfaceViewAsSurfaceView().setZOrderMediaOverlay(false);
        movieView.setZOrderMediaOverlay(true);
        movieLayout.addView(movieView);

        // Adds the overlay on top of the engine view already set by setContentView, so it must be
        // called after that.
        addContentView(movieLayout, lpIntro);
        try {
            // introStarted is recorded only if the URI is set without throwing.
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/raw/logo_splash");
            movieView.setVideoURI(video);


            AndroidSystemService.setBoolPreference("introStarted", true);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns notification extras and deep-link data into engine system events. A String userInfo of
     * exactly "push" is reported as source server; any other String is reported as local, and
     * non-String values are ignored. Both an extra and a data URI on the same intent produce two
     * events.
     */
    private void checkIntent(Intent intent) {
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                Object userInfo = extras.get("userInfo");
                if (userInfo != null && userInfo instanceof String) {
                    if (((String) userInfo).equals("push")) {
                        XGenEngineStarter.onSystemEvent("{\"type\":\"notification\", \"source\":\"server\"}");
                    } else {
                        XGenEngineStarter.onSystemEvent("{\"type\":\"notification\", \"source\":\"local\"}");
                    }
                }
            }

            if(intent.getData() != null) {
                String url = intent.getData().toString();
                if(url.isEmpty() == false) {
                    Log.d("XGEN", "intent uri " + url);
                    // escape the uri so it stays a single JSON string value
                    String escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"");
                    XGenEngineStarter.onSystemEvent("{\"type\":\"uri\", \"data\":\"" + escapedUrl + "\"}");
                }
            }
        }
    }

    /**
     * Makes the engine surface visible, detaches the video view and then its layout, and restores
     * the engine's sound gain. The layout is detached only when movieView is non-null, while the
     * gain is reset in every case.
     */
    private void completeVideo(View surfaceView, VideoViewCustom movieView, RelativeLayout movieLayout){
        if(surfaceView!=null)
            surfaceView.setVisibility(View.VISIBLE);

        if (movieView != null) {
            ViewGroup parent = (ViewGroup) movieView.getParent();
            if (parent != null) {
                parent.removeView(movieView);
            }

            if (movieLayout != null) {
                ViewGroup layoutParent = (ViewGroup) movieLayout.getParent();
                if (layoutParent != null) {
                    layoutParent.removeView(movieLayout);
                }
            }
        }
        engine.setSoundGain(1.0f);
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {

        // The engine gets the first chance at the result, and super runs only when the engine does
        // not claim it. Every other manager below receives the result either way.
        if(!engine.handleActivityResult(request, response, data))
            super.onActivityResult(request, response, data);

        mGPGSHelper.onActivityResult(request, response, data);
        AndroidSystemService.onActivityResult(request, response, data);
        PWPurchaseManager.onActivityResult(this, request, response, data);

        AndroidVideoAdvertisementManager.onActivityResult(request, response, data);

        // If the Facebook call throws, the VK call is skipped and the exception is only printed.
        try {
            AndroidFacebookSDK.onActivityResult(request, response, data);
            AndroidVkSDK.onActivityResult(request, response, data);
        } catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("XGEN", "Activity::onCreate");

        AndroidCrashlyticsManager.initializeCrashlytics(this,true);

        FMOD.init(this);

        // A window feature has to be requested before any content is set, which is why this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.d("XGEN", "JAVASTARTER sdk_int:"+Build.VERSION.SDK_INT);

        // Locked portrait or landscape is widened to its sensor variant so the device can flip 180
        // degrees, and plain sensor becomes full sensor. Any other requested orientation is left
        // unchanged. onResume repeats the same mapping.
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            Log.d("XGEN", "JAVASTARTER SCREEN_ORIENTATION_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Log.d("XGEN", "JAVASTARTER SCREEN_ORIENTATION_LANDSCAPE");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            Log.d("XGEN", "JAVASTARTER SCREEN_ORIENTATION_SENSOR");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        AndroidFacebookSDK.onCreate(getApplicationContext(), savedInstanceState);
        AndroidFirebaseManager.onCreate(getApplicationContext(), savedInstanceState);
        AndroidChartboostManager.onCreate(this);

        XGenEngineStarter.DEBUG = false;

        // Must be created before setContentView, addVideoView and checkIntent, because each of
        // them reads the engine or its surface.
        engine = new XGenEngineStarter(this, "YOUR_LICENSE_PUBLIC_KEY");

        mGPGSHelper = new GPGSHelper(this);

        setContentView(engine.getSurfaceViewAsSurfaceView());
        ViewUtils.makeViewImmersive(getWindow().getDecorView());

        // The intro overlay is added first, then the launch intent is checked, so a notification
        // or URI that opened the app reaches the engine at startup.
        addVideoView();
        checkIntent(getIntent());

        PWPurchaseManager.onCreate(this);
        SamsungPurchaseManager.onCreate(this, false);

        AndroidAppsFlyerManager.onCreate();

        AndroidDev2devManager.onCreate(this,"YOUR_LICENSE_PUBLIC_KEY");

        String appId =  "mm";
        String gaMeasurementId =  "YOUR_GA_MEASUREMENT_ID";
        String identityPoolId =  "YOUR_IDENTITY_POOL_ID";
        String userId =  "YOUR_USER_ID";
        String streamName =  "datastream-prod-giadsevents-mm";
        String adMobAppId =  "YOUR_ADMOB_APP_ID";
        String facebookAppId =  "YOUR_FACEBOOK_APP_ID";
        boolean personalizedGoogleAds = false;
        boolean limitAdTrackingApple = false;
        boolean limitAdTrackingFacebook = false;
        boolean logTest = false;

        // Ad and analytics setup receives the identifiers and tracking flags declared just above,
        // in the order initGIAds expects.
        AndroidVideoAdvertisementManager.initGIAds(appId,
                gaMeasurementId,
                identityPoolId,
                userId,
                streamName,
                adMobAppId,
                facebookAppId,
                personalizedGoogleAds,
                limitAdTrackingApple,
                limitAdTrackingFacebook,
                logTest);

        // From Android P on, content is laid out into the display cutout along the short edges, so
        // the full-screen surface also covers the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        // Updates the security provider asynchronously; neither outcome is acted on here.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() { }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) { }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d("XGEN", "Activity::onDestroy");
        engine.onDestroy();

        AndroidChartboostManager.onDestroy(this);
        PWPurchaseManager.onDestroy(this);

        android.os.Process.killProcess(android.os.Process.myPid());
        FMOD.close();
        XGenEngineStarter.ondestroy();
        super.onDestroy();
    }

    /**
     * Download progress and state changes are only relayed to the expansion-pack manager.
     */
    public void onDownloadProgress(DownloadProgressInfo progress) {
        AndroidObbPacksManager.onDownloadProgress(progress);
    }

    public void onDownloadStateChanged(final int newState) {
        AndroidObbPacksManager.onDownloadStateChanged(newState);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Every key except volume up and down goes to the purchase manager and is then consumed by
        // returning true, so default handling such as back never runs. Volume keys fall through to
        // super, and immersive mode is reapplied 500 ms later.
        if(keyCode != android.view.KeyEvent.KEYCODE_VOLUME_UP && keyCode != android.view.KeyEvent.KEYCODE_VOLUME_DOWN){
            PWPurchaseManager.onKeyDown(this, keyCode, event);
            return true;
        }
        else{
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.makeViewImmersive(getWindow().getDecorView());
                }
            }, 500);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        XGenEngineStarter.onLowMemory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Catches notifications and URIs delivered while the activity is already running, in
        // addition to the launch intent checked in onCreate.
        checkIntent(intent);
        PWPurchaseManager.onNewIntent(this, intent);
    }

    @Override
    public void onPause() {
        Log.d("XGEN", "Activity::onPause");

        engine.onPause();
        AndroidInput.dismiss();
        AndroidChartboostManager.onPause(this);
        PWPurchaseManager.onPause(this);

        AndroidVideoAdvertisementManager.onPause(this);

        // An intro still playing at pause is stopped and removed, not resumed later, and the
        // engine's sound gain returns to 1.0.
        if (movieView != null && movieLayout != null) {
            movieView.stopPlayback();
            completeVideo(engine.getSurfaceViewAsSurfaceView(), movieView, movieLayout);
            movieView = null;
            movieLayout = null;
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidSystemService.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        Log.d("XGEN", "Activity::onRestart");
        PWPurchaseManager.onRestart(this);
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("XGEN", "Activity::onResume");

        Log.d("XGEN", "JAVASTARTER sdk_int:"+Build.VERSION.SDK_INT);

        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            Log.d("XGEN", "JAVASTARTER SCREEN_ORIENTATION_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Log.d("XGEN", "JAVASTARTER SCREEN_ORIENTATION_LANDSCAPE");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            Log.d("XGEN", "JAVASTARTER SCREEN_ORIENTATION_SENSOR");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // The engine resumes after the orientation request, before the managers that follow.
        engine.onResume();
        HelpshiftManager.onResume();
        AndroidChartboostManager.onResume(this);
        PWPurchaseManager.onResume(this);
        AndroidVideoAdvertisementManager.onResume(this);

        AndroidObbPacksManager.onResume(this);
        AndroidApp.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AndroidFacebookSDK.onSaveInstanceState(outState);
    }

    /**
     * The messenger from the download service is handed to the expansion-pack manager.
     */
    public void  onServiceConnected(Messenger m) {
        AndroidObbPacksManager.onServiceConnected(m);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("XGEN", "Activity::onStart");
        mGPGSHelper.onStart(this);
        AndroidChartboostManager.onStart(this);
        PWPurchaseManager.onStart(this);

        // The engine starts last, after the helper and the managers have had their onStart.
        engine.onStart();
    }

    @Override
    public void onStop() {
        Log.d("XGEN", "Activity::onStop");

        mGPGSHelper.onStop();
        AndroidInput.dismiss();
        AndroidChartboostManager.onStop(this);
        PWPurchaseManager.onStop(this);

        AndroidObbPacksManager.onStop(this);

        // The engine stops after the managers, just before super.onStop.
        engine.onStop();

        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only a critical memory level while running is passed on to the engine
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            XGenEngineStarter.onLowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("XGEN", "Activity::onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        // The screen is kept awake only while the window has focus.
        engine.getSurfaceViewAsSurfaceView().setKeepScreenOn(hasFocus);

        if (hasFocus)
            ViewUtils.makeViewImmersive(getWindow().getDecorView());
    }

    /**
     * Does nothing once the intro has been torn down, because both fields are then null;
     * resumeVideo follows the same rule.
     */
    public void pauseVideo() {
        Log.d("XGEN", "Activity::pauseVideo");
        if (movieView != null && movieLayout != null) {
            movieView.pause();
        }
    }

    public void resumeVideo() {
        Log.d("XGEN", "Activity::resumeVideo");
        if (movieView != null && movieLayout != null) {
            movieView.start();
        }
    }

    public boolean usesCoverageAa()
    {
        return mUsesCoverageAa;
    }
}
