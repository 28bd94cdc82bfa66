/*
 * Calls AndroidSystemService's static methods the way the engine does after a launch, with the
 * activity in place, and checks return values, started intents, dialogs and recorded engine
 * callback lines. Each test launches afresh and fixes the default locale to US and the time zone
 * to UTC; both are restored and the preferences dropped afterwards. Where the service posts work
 * or waits for the user, the test idles the main looper or answers through Robolectric shadows
 * before checking the callback.
 */
package com.garsanex.android.xgen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import static com.garsanex.android.xgen.AndroidSystemService.*;
import static com.garsanex.android.xgen.LaunchedApp.engineSaid;
import static com.garsanex.android.xgen.LaunchedApp.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AndroidSystemService called as the engine calls it once the app has launched. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {
    /**
     * Prefix of the engine line for a permission result; the tests append "code, granted)".
     */
    private static final String PERMISSION_CALLBACK = "AndroidSystemService.onRequestPermissionsResultCallback(";
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    private XGenMainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = LaunchedApp.launch().get();
        // A fixed locale and zone make the formatted numbers and dates predictable.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void reset() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
        dropPreferences();
    }

    @Test
    public void preferences() {
        setIntPreference("i", 7);
        setStringPreference("s", "text");
        setBoolPreference("b", true);
        setDoublePreference("d", 0.1);
        syncPreferences();
        assertEquals(7, getIntPreference("i"));
        assertEquals("text", getStringPreference("s"));
        assertTrue(getBoolPreference("b"));
        // A double comes back exactly, with a delta of 0, and a stored value wins over the given
        // default.
        assertEquals(0.1, getDoublePreference("d"), 0);
        assertEquals(0.1, getDoublePreference("d", 5), 0);
        // After dropPreferences every key reads as missing: the int as 0, the double as the given
        // default 5.
        dropPreferences();
        assertEquals(0, getIntPreference("i"));
        assertEquals(5, getDoublePreference("d", 5), 0);
    }

    @Test
    public void preferenceTypesAndDefaults() {
        setStringPreference("s", "text");
        setIntPreference("i", 3);
        // Reading a key through the wrong type returns that type's default instead of converting
        // or throwing: 0, "", false and 0.
        assertEquals(0, getIntPreference("s"));
        assertEquals("", getStringPreference("i"));
        assertFalse(getBoolPreference("s"));
        assertEquals(0, getDoublePreference("i"), 0);
        assertEquals(0, getDoublePreference("missing"), 0);
        setDoublePreference("d", -0.0);
        // Compared by raw bits because assertEquals with a delta treats -0.0 and 0.0 as equal; the
        // sign must survive storage, and the stored value beats the default 1.
        assertEquals(Double.doubleToRawLongBits(-0.0), Double.doubleToRawLongBits(getDoublePreference("d", 1)));
    }

    @Test
    public void deviceFacts() throws Exception {
        shadowOf(activity.getApplication().getSystemService(TelephonyManager.class)).setSimOperator("25001");
        assertEquals("25001", getSimOperatorCode());
        assertTrue(getMemoryOwned() > 0);
        assertTrue(getMemoryAvailable() > 0);
        Locale.setDefault(Locale.FRANCE);
        // Language and country joined by an underscore, read from the default locale at call time.
        assertEquals("fr_FR", getLang());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The volume is the music stream's level as a fraction of its maximum: 3 divided by the
        // stream's maximum.
        assertEquals(3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), getSoundVolume(), 1e-6);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(2, getNetworkStatus());
        String dir = activity.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(dir, getExternalFilesDir());
        // The temporary directory is "tmp" under the external files directory.
        assertEquals(dir + "/tmp", getExternalFilesTmpDir());
        File tmp = new File(getExternalFilesTmpDir());
        tmp.mkdirs();
        assertTrue(new File(tmp, "a").createNewFile() && new File(tmp, "b").mkdir());
        // Both the file and the subdirectory are removed, but the directory itself stays: list()
        // returns an empty array, not the null a missing directory gives.
        clearExternalFilesTmpDir();
        assertArrayEquals(new String[0], tmp.list());
    }

    @Test
    public void networkStatusCodes() {
        // Network status codes are: Wi-Fi 2, mobile 3, another connected type such as Ethernet 0,
        // and no active network 1.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(3, getNetworkStatus());
        setNetwork(ConnectivityManager.TYPE_ETHERNET);
        assertEquals(0, getNetworkStatus());
        shadowOf(activity.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(1, getNetworkStatus());
    }

    @Test
    public void cheatFlagsAndInstalledApps() {
        // A fresh device has none of the flagged packages, so no flag is set.
        assertEquals(0, testCheatApps());
        install("com.cih.gamecih", 0);
        install("cc.cz.madkite.freedom", 0);
        install("com.bluestacks.home", 0);
        // The three packages together set all three flags, ORed into one int.
        assertEquals(FLAG_HAS_CHEAT_APPS | FLAG_HAS_FAKE_PAYS_APPS | FLAG_USE_EMULATOR, testCheatApps());
        assertTrue(checkExternalAppInstalled("com.cih.gamecih"));
        // A match needs the full package name; a prefix such as "com.cih" does not count.
        assertFalse(checkExternalAppInstalled("com.cih"));
        // The key is the placeholder, so the signature check ends in its error path: true.
        assertTrue(checkSignatures());
    }

    @Test
    public void cheatFlagsSkipSystemApps() {
        // Apps flagged FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP are ignored both by the cheat scan
        // and by checkExternalAppInstalled.
        install("com.cih.gamecih", ApplicationInfo.FLAG_SYSTEM);
        install("cc.cz.madkite.freedom", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        assertEquals(0, testCheatApps());
        assertFalse(checkExternalAppInstalled("com.cih.gamecih"));
    }

    @Test
    public void permissions() {
        ShadowActivity shadow = shadowOf(activity);
        // Permission names are passed without the android.permission prefix; the service maps
        // "CAMERA" to Manifest.permission.CAMERA.
        assertFalse(checkSelfPermission("CAMERA"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(checkSelfPermission("CAMERA"));
        requestPermission("RECORD_AUDIO", 7);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(shouldShowRequestPermissionRationale("RECORD_AUDIO"));
        // The result for a caller's request code reaches the engine with that code and whether it
        // was granted.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(engineSaid(PERMISSION_CALLBACK + "7, true)"));
        // The general request uses request code 1 and asks for GET_ACCOUNTS and READ_PHONE_STATE.
        requestGeneralPermissions();
        request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Opens this app's details page in system settings for a result; a result for that
        // request, even a cancelled one, fires the settings callback.
        openAppSettings();
        ShadowActivity.IntentForResult settings = shadow.peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(engineSaid("AndroidSystemService.onOpenAppSettingsCallback()"));
    }

    @Test
    public void permissionResultsAndGeneralRequest() {
        // An empty grant array counts as not granted.
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertTrue(engineSaid(PERMISSION_CALLBACK + "8, false)"));
        // Results for request code 1, the general request, are not forwarded to the engine.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(engineSaid(PERMISSION_CALLBACK + "1, true)"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Only permissions not yet granted are requested: with GET_ACCOUNTS granted, just
        // READ_PHONE_STATE.
        requestGeneralPermissions();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        requestPermission("CAMERA", 9);
        // With both permissions granted no request is made, so the last request is still the
        // CAMERA one with code 9.
        requestGeneralPermissions();
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Only the settings request code fires the settings callback; 5101 does not.
        activity.onActivityResult(5101, Activity.RESULT_OK, null);
        assertFalse(engineSaid("AndroidSystemService.onOpenAppSettingsCallback()"));
    }

    @Test
    public void localeStrings() {
        // In the US locale: grouping commas, a dollar sign with two decimals, and as many fraction
        // digits as the value needs.
        assertEquals("1,234,567", getLocaleIntegerString(1234567));
        assertEquals("$12.50", getLocaleMoneyString(12.5));
        assertEquals("1,234.5", getLocaleNumberString(1234.5));
        // Time 0 formatted in UTC with DateFormat style 2 (MEDIUM) for the date and style 3
        // (SHORT) for the time.
        String dateTime = getLocaleDateWithTimeString(0, 2, 3);
        assertTrue(dateTime, dateTime.startsWith("Jan 1, 1970") && dateTime.contains("12:00"));
        Locale.setDefault(Locale.GERMANY);
        // The input is parsed as a US short date, then formatted as a short date in the current
        // default locale, here German.
        assertEquals("31.12.99", getLocaleDateString("12/31/99"));
    }

    @Test
    public void localeFormatCodesNineLeavesOut() {
        // A style of 9 leaves that part out: 9 as the time style gives the date alone, and 9 as
        // the date style gives the time alone.
        assertEquals("Jan 1, 1970", getLocaleDateWithTimeString(0, 2, 9));
        assertTrue(getLocaleDateWithTimeString(0, 0, 9).startsWith("Thursday, January 1, 1970"));
        assertEquals("1/1/70", getLocaleDateWithTimeString(0, 3, 9));
        String time = getLocaleDateWithTimeString(0, 9, 3);
        assertTrue(time, time.startsWith("12:00") && !time.contains("1970"));
        // With both styles 9, the result falls back to a MEDIUM date with a MEDIUM time.
        assertEquals(getLocaleDateWithTimeString(0, 2, 2), getLocaleDateWithTimeString(0, 9, 9));
        // Text that does not parse as a date is returned unchanged.
        assertEquals("not a date", getLocaleDateString("not a date"));
    }

    @Test
    public void playVideoReportsCompletion() {
        View surface = XGenEngineStarter.getInstance().getSurfaceViewAsSurfaceView();
        playVideo("clip", 42);
        // Idling lets any work playVideo posted run before the layout is looked up.
        idle();
        ViewGroup layout = videoLayout();
        VideoViewCustom video = (VideoViewCustom) layout.getChildAt(0);
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/clip", shadowOf(video).getVideoURIString());
        // The engine surface is hidden while the video plays and shown again when it ends.
        assertEquals(View.INVISIBLE, surface.getVisibility());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        // The id given to playVideo comes back with the completion, and the layout is detached
        // from the view tree.
        assertTrue(engineSaid("AndroidSystemService.onVideoCompleted(42)"));
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertNull(layout.getParent());
    }

    @Test
    public void videoCallbackFiresOnce() {
        playVideo("clip", 43);
        idle();
        ViewGroup layout = videoLayout();
        VideoViewCustom video = (VideoViewCustom) layout.getChildAt(0);
        // Tapping the layout ends the video and reports it as a completion.
        layout.performClick();
        idle();
        assertTrue(engineSaid("AndroidSystemService.onVideoCompleted(43)"));
        LaunchedApp.clearLines();
        // A second tap and a late completion report nothing, because the callback is sent once per
        // video.
        layout.performClick();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        assertFalse(engineSaid("AndroidSystemService.onVideoCompleted(43)"));
    }

    @Test
    public void shareImageThroughChooser() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.png");
        assertTrue(image.createNewFile());
        shareImage("Share", "image/png", image.getPath(), "", "Look");
        // Without an activity that handles ACTION_SEND for image/png, shareImage starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.mail";
        receiver.activityInfo.name = "com.mail.Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), receiver);
        shareImage("Share", "image/png", image.getPath(), "", "Look");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through a content URI under the authority package name plus
        // ".provider", not as a file path.
        assertEquals("content://" + activity.getPackageName() + ".provider/files/shot.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        // The empty fourth argument leaves EXTRA_SUBJECT out.
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        // The read-URI grant lets the receiving app open the content URI.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void mediaScan() {
        String path = new File(activity.getExternalFilesDir(null), "shot.png").getPath();
        // The path is handed to MediaScannerConnection so the media store picks up the file.
        updateMediaCache(path);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    @Test
    public void messageDialogButtonTrueCancelFalse() {
        // The last argument is the callback id; the positive button reports true with it, and
        // cancelling reports false.
        showMessage("Title", "Text", "OK", 5);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Text", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(engineSaid("AndroidSystemService.onMessageCallBack(true, 5)"));
        assertFalse(engineSaid("AndroidSystemService.onMessageCallBack(false, 5)"));
        showMessage("Title", "Text", "OK", 6);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(engineSaid("AndroidSystemService.onMessageCallBack(false, 6)"));
    }

    @Test
    public void textBitmap() {
        // With the last two arguments non-zero, the bitmap has exactly that size, 64 by 32, at 4
        // bytes per pixel: 64 * 32 * 4 = 8192.
        NativeTextResult fixed = makeNativeTextBitmap("Hi", 20, 1, 0, 0, 1, 2, 1, 64, 32);
        assertEquals(64, fixed.width);
        assertEquals(32, fixed.height);
        assertEquals(64 * 32 * 4, fixed.pixels.length);
        // With zeros there, the size is measured from the text instead.
        NativeTextResult measured = makeNativeTextBitmap("Hello there", 20, 1, 1, 1, 1, 0, 0, 0, 0);
        assertTrue(measured.width > 0 && measured.width < 1024 && measured.height > 0);
        assertEquals(measured.width * measured.height * 4, measured.pixels.length);
    }

    @Test
    public void textBitmapMeasuredSizes() {
        NativeTextResult line = makeNativeTextBitmap("Hello there", 20, 1, 1, 1, 1, 0, 0, 0, 0);
        NativeTextResult lines = makeNativeTextBitmap("Hi\nHello there", 20, 1, 1, 1, 1, 0, 0, 0, 0);
        // The measured width is the first line's, the measured height all lines'.
        assertTrue(lines.width < line.width);
        assertEquals(2 * line.height, lines.height);
        // A non-zero last argument of 50 fixes the height while the width stays measured.
        NativeTextResult fixedHeight = makeNativeTextBitmap("Hello there", 20, 1, 1, 1, 1, 0, 2, 0, 50);
        assertEquals(line.width, fixedHeight.width);
        assertEquals(50, fixedHeight.height);
    }

    @Test
    public void textBitmapFlipAndAlignments() {
        // Text drawn at the top ends in the last rows: the bitmap is flipped for the engine
        assertTrue(ink(makeNativeTextBitmap("Hi", 20, 1, 0, 0, 1, 0, 0, 64, 32))[2] > 8);
        // Three calls that differ only in the two arguments before the size. In a 200 by 100
        // bitmap, the first keeps its ink left of x 50 and above y 40, the third starts right of x
        // 150 and below y 60, and the second sits around the centre.
        int[] left = ink(makeNativeTextBitmap("Hi", 20, 1, 1, 1, 1, 0, 2, 200, 100));
        int[] center = ink(makeNativeTextBitmap("Hi", 20, 1, 1, 1, 1, 1, 1, 200, 100));
        int[] right = ink(makeNativeTextBitmap("Hi", 20, 1, 1, 1, 1, 2, 0, 200, 100));
        assertTrue(left[1] < 50 && right[0] > 150 && center[0] > 80 && center[1] < 120);
        assertTrue(left[3] < 40 && right[2] > 60 && center[2] > 30 && center[3] < 70);
    }

    /** minX, maxX, minY, maxY of the pixels with alpha. */
    private static int[] ink(NativeTextResult r) {
        // Starts as an empty box; a bitmap with no ink returns it unchanged, with each max below
        // its min.
        int[] box = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1};
        // Pixels are 4 bytes with alpha last and are stored row by row, so pixel i lies at x = i %
        // width, y = i / width.
        for (int i = 0; i < r.pixels.length / 4; i++)
            if (r.pixels[i * 4 + 3] != 0) {
                int x = i % r.width, y = i / r.width;
                box[0] = Math.min(box[0], x); box[1] = Math.max(box[1], x);
                box[2] = Math.min(box[2], y); box[3] = Math.max(box[3], y);
            }
        return box;
    }

    private ViewGroup videoLayout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The video layout is the last child because playVideo adds it above the engine surface.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private void setNetwork(int type) {
        // Makes a connected network of the given type the active one, which getNetworkStatus
        // reads.
        shadowOf(activity.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Installs a package with the given ApplicationInfo flags, so a test can mark it as a system
     * app.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
