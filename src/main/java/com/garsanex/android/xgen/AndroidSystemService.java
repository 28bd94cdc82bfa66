/*
 * Exposes Android platform services to the engine as static methods, each fetching the current
 * activity from XGenEngineStarter rather than holding a context of its own. One SharedPreferences
 * object, opened when the class loads, backs every typed preference getter and setter. Other
 * methods cover device queries, installed-package scans, permissions, locale formatting, video
 * playback, sharing, dialogs and text rendering. Asynchronous work (video end, dialog choice,
 * permission result, settings return) reports back through the declared native callbacks, keyed by
 * a caller-supplied id or request code.
 */
package com.garsanex.android.xgen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.garsanex.android.xgen.base64.Base64;
import com.garsanex.android.xgen.base64.Base64DecoderException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The FLAG_ constants are bit values OR-ed together by testCheatApps, so one int can report
 * several findings at once.
 */
public class AndroidSystemService {
	public static final int FLAG_HAS_CHEAT_APPS = 0x01;
	public static final int FLAG_HAS_FAKE_PAYS_APPS = 0x02;
	public static final int FLAG_BROKEN_SURROUND = 0x04;
	public static final int FLAG_USE_EMULATOR = 0x20;

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Ties openAppSettings to onActivityResult; only a result carrying this code triggers the
	 * settings callback.
	 */
	private static final int RC_SHOW_APPLICATION_SETTINGS = 5100;

	/**
	 * Shared by every preference method and also used as their lock, so reads and edits from
	 * different threads are serialized.
	 */
	private static final SharedPreferences preferences;

	private static final String SHARED_PREFS_FILENAME = "preferences";

	private static final int REQUEST_GENERAL_PERMISSIONS_REQUEST_CODE = 1;

	static {
		// Runs on first use of the class, so XGenEngineStarter must already hold an activity by
		// then, or class initialization fails.
		Activity activity = XGenEngineStarter.getActivity();
		preferences = activity.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each setter commits synchronously, so the value is on disk before the method returns; the
	 * boolean result of commit is ignored.
	 */
	public static void setIntPreference(String key, int value) {
		synchronized (preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	/**
	 * A missing key yields 0, and a key stored with another type is caught and also yields 0, so
	 * callers cannot tell absent from zero.
	 */
	public static int getIntPreference(String key) {
		synchronized (preferences) {
			try {
				return preferences.getInt(key, 0);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	public static String getSimOperatorCode() {
		TelephonyManager manager = (TelephonyManager) XGenEngineStarter
				.getActivity().getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimOperator().toString();
	}

	public static void setFrameRate(int value) {
		XGenEngineStarter.getInstance().setFrameRate(value);
	}

	public static void resetFrameRate() {
		XGenEngineStarter.getInstance().resetFrameRate();
	}

	public static void setStringPreference(String key, String value) {
		synchronized (preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * Missing or mistyped keys come back as the empty string.
	 */
	public static String getStringPreference(String key) {
		synchronized (preferences) {
			String result;
			try {
				result = preferences.getString(key, "");
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
			return(result);
		}
	}

	public static void setBoolPreference(String key, boolean value) {
		synchronized (preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	/**
	 * Missing or mistyped keys come back as false.
	 */
	public static boolean getBoolPreference(String key) {
		synchronized (preferences) {
			boolean result;
			try {
				result = preferences.getBoolean(key, false);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return(result);
		}
	}

	/**
	 * Preferences have no double type, so the value is stored as its raw 64-bit IEEE pattern in a
	 * long and rebuilt by the getters.
	 */
	public static void setDoublePreference(String key, double value) {
		synchronized (preferences) {
			SharedPreferences.Editor editor = preferences.edit();

			editor.putLong(key, Double.doubleToRawLongBits(value));
			editor.commit();
		}
	}

	/**
	 * The default is the bit pattern of 0.0, so a missing key decodes to 0.0; a non-long value
	 * under the key is caught and also gives 0.0.
	 */
	public static double getDoublePreference(String key) {
		synchronized (preferences) {
			double result;
			try {
				result = Double.longBitsToDouble(preferences.getLong(key,
						Double.doubleToLongBits(0.0D)));
			} catch (Exception e) {
				e.printStackTrace();
				result = 0.0D;
			}
			return(result);
		}
	}

	/**
	 * Checks contains first so an absent key returns the caller's default instead of 0.0; this
	 * overload takes no lock and catches no exception.
	 */
	public static double getDoublePreference(String key, double def) {
		if (preferences.contains(key)) {
			return Double.longBitsToDouble(preferences.getLong(key,
					Double.doubleToLongBits(0.0D)));
		}
		return def;
	}

	/**
	 * Commits an empty edit, which writes nothing new but does not return until the commit has
	 * run.
	 */
	public static void syncPreferences() {
		synchronized (preferences) {
			preferences.edit().commit();
		}
	}

	/**
	 * Removes every key in this preferences file, not only the keys written through this class.
	 */
	public static void dropPreferences() {
		synchronized (preferences) {
			preferences.edit().clear().commit();
		}
	}

	/**
	 * Sums the Java heap in use (total minus free) and the native heap allocated, all in bytes.
	 */
	public static long getMemoryOwned() {
		Runtime runtime = Runtime.getRuntime();
		return(runtime.totalMemory() - runtime.freeMemory() +
				Debug.getNativeHeapAllocatedSize());
	}

	/**
	 * Reads only the first line of /proc/meminfo; when it begins with MemTotal: the second
	 * whitespace-separated field, given in kB, is scaled to bytes. For example "MemTotal: 3000000
	 * kB" gives 3072000000. An IOException leaves the result at 0.
	 */
	public static long getMemoryAvailable() {
		long result = 0L;
		try {
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fr, 8192);
			String mem = reader.readLine();
			reader.close();
			String[] lines = mem.split("\\n");
			for (int i = 0; i < lines.length; i += 3) {
				if (lines[i].startsWith("MemTotal:")) {
					result = Long.parseLong(lines[i].split("\\s+")[1]) * 1024L;
					i = lines.length;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(result);
	}

	/**
	 * Starts at true so that any exception, including a key that cannot be built, returns true.
	 * Otherwise it runs a SHA1withRSA verification of a 128-byte zero signature over 128 zero
	 * bytes against the embedded key and returns the negation of that result.
	 */
	public static boolean checkSignatures() {
		boolean result = true;
		byte[] zeroBuffer = new byte[128];
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			PublicKey key = generatePublicKey();
			sig.initVerify(key);
			sig.update(zeroBuffer);
			result = !sig.verify(zeroBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(result);
	}

	/**
	 * Decodes the Base64 key text and builds an X.509-encoded RSA public key from it. A missing
	 * RSA provider becomes a RuntimeException, while bad Base64 or a bad key spec is logged and
	 * rethrown as IllegalArgumentException.
	 */
	public static PublicKey generatePublicKey() {
		try {
			byte[] decoded = Base64.decode(base64EncodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return(keyFactory.generatePublic(new X509EncodedKeySpec(decoded)));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e("AndroidSystemService", "Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			Log.e("AndroidSystemService", "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	// Returns the flag data which indicates detected cheat programs
	public static int testCheatApps() {
		// Package names are matched exactly, so a listed app installed under a different package
		// name is not counted.
		ArrayList<String> cheatApps = new ArrayList<String>();
		cheatApps.add("com.cih.gamecih");
		cheatApps.add("com.cih.gamecih2");
		cheatApps.add("idv.aqua.bulldog");
		cheatApps.add("de.gonzo.paradise_trainer");
		cheatApps.add("stericson.busybox");
		cheatApps.add("org.reverse.android.pitrainer");
		cheatApps.add("com.dimonvideo.luckypatcher");
		cheatApps.add("com.cih.game_cih");
		cheatApps.add("com.hexview.android.gamespector");
		cheatApps.add("pl.aqua.gameguardian");
		cheatApps.add("modded.haxplorer.bySPARDA");
		cheatApps.add("cn.mc1.sq");
		cheatApps.add("org.sbtools.gamehack");
		cheatApps.add("pl.Nyki.DaX");
		cheatApps.add("com.slash.gamebuster");
		cheatApps.add("org.jajaz.cheater_demo");
		cheatApps.add("com.gmd.speedtimelite");
		cheatApps.add("com.gmd.speedtime");
		cheatApps.add("com.felixheller.sharedprefseditor");
		cheatApps.add("cn.mm.gk");

		ArrayList<String> checkFakePayApps = new ArrayList<String>();
		checkFakePayApps.add("cc.cz.madkite.freedom");

		Activity activity = XGenEngineStarter.getActivity();
		int result = 0;

		// GET_META_DATA only widens what each ApplicationInfo carries; the scan itself reads just
		// the name and flags.
		List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			// The mask is FLAG_SYSTEM together with 1<<7, the value of FLAG_UPDATED_SYSTEM_APP, so
			// only user-installed packages are checked.
			if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | (1<<7))) == 0) {
				if (cheatApps.contains(packageName)) {
					// The literals 1 and 2 equal FLAG_HAS_CHEAT_APPS and FLAG_HAS_FAKE_PAYS_APPS.
					result |= 1;
				}

				if (checkFakePayApps.contains(packageName)) {
					result |= 2;
				}

				// Unlike the list checks this is a substring match, so any package whose name
				// contains that text sets the emulator bit. A listed cheat app plus such a package
				// would give 0x21, which is 33.
				if(packageName.contains("com.bluestacks")){
					result |= FLAG_USE_EMULATOR;
				}
			}
		}

		// Added after the package loop, so FLAG_BROKEN_SURROUND (0x04) can appear together with
		// any of the package-derived bits.
		if (!checkSignatures()) {
			result |= FLAG_BROKEN_SURROUND;
		}
		return(result);
	}

	/**
	 * Returns true only for an exact package-name match among user-installed apps; system and
	 * updated system apps are skipped, using the same mask as testCheatApps.
	 */
	public static boolean checkExternalAppInstalled(String appID) {
		Activity activity = XGenEngineStarter.getActivity();

		List<ApplicationInfo> packages = activity.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
				if(packageInfo.packageName.equals(appID)) {
					return(true);
				}
			}
		}
		return(false);
	}

	/**
	 * Locale.toString joins language and country with an underscore, such as "en_US".
	 */
	public static String getLang() {
		return Locale.getDefault().toString();
	}

  /**
   * Takes the short permission name; "CAMERA", for example, is checked as
   * "android.permission.CAMERA".
   */
  public static boolean checkSelfPermission(String permission) {
    return checkSelfPermissionImplementation(getPermissionFullName(permission));
  }

  private static boolean checkSelfPermissionImplementation(String permission) {
	  return ContextCompat.checkSelfPermission(XGenEngineStarter.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
  }

	private static String getPermissionFullName(String permission) {
	  return "android.permission." + permission;
  }

  /**
   * Walks the list backwards so that removing a granted entry by index never shifts an entry that
   * is still to be checked. Returns null instead of an empty array when both permissions are
   * already granted.
   */
  private static String[] getDeniedGeneralPermissions() {
	  List<String> deniedPermissions = new ArrayList<>(2);
	  deniedPermissions.add(Manifest.permission.GET_ACCOUNTS);
	  deniedPermissions.add(Manifest.permission.READ_PHONE_STATE);

	  for (int i = deniedPermissions.size() - 1; i >= 0; i--) {
	    if (checkSelfPermissionImplementation(deniedPermissions.get(i))) {
	    	deniedPermissions.remove(i);
	    }
    }

	  return deniedPermissions.size() > 0 ?
			  deniedPermissions.toArray(new String[deniedPermissions.size()]) :
			  null;
  }

  /**
   * Asks only for the permissions still denied and skips the system request entirely when none
   * are, so a fully granted app sees no prompt.
   */
  public static void requestGeneralPermissions() {
	  String[] deniedPermissions = getDeniedGeneralPermissions();
	  if (deniedPermissions != null)
		  ActivityCompat.requestPermissions(XGenEngineStarter.getActivity(), deniedPermissions, REQUEST_GENERAL_PERMISSIONS_REQUEST_CODE);
  }

  public static void requestPermission(String permission, int requestCode) {
		ActivityCompat.requestPermissions(XGenEngineStarter.getActivity(),
				new String[]{getPermissionFullName(permission)},
				requestCode);
	}

  public static boolean shouldShowRequestPermissionRationale(String permission) {
	  return ActivityCompat.shouldShowRequestPermissionRationale(XGenEngineStarter.getActivity(), getPermissionFullName(permission));
  }

  /**
   * Uses the default locale, so 1234567 becomes "1,234,567" in a US locale; a formatting exception
   * returns a fixed marker string instead of a number.
   */
  public static String getLocaleIntegerString(long number) {
		try {
			NumberFormat numberFormat = NumberFormat.getIntegerInstance();
			return(numberFormat.format(number));
		} catch (Exception e) {
		}
		return("getLocaleIntegerString::error");
	}

	/**
	 * The currency symbol and number of decimal places come from the default locale.
	 */
	public static String getLocaleMoneyString(double price) {
		try {
			NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
			return(numberFormat.format(price));
		} catch (Exception e) {
		}
		return("getLocaleMoneyString::error");
	}

	public static String getLocaleNumberString(double number) {
		try {
			NumberFormat numberFormat = NumberFormat.getInstance();
			return(numberFormat.format(number));
		} catch (Exception e) {
		}
		return("getLocaleNumberString::error");
	}

	/**
	 * Maps 0 to 3 onto FULL, LONG, MEDIUM and SHORT; any other value, including the 9 that
	 * getLocaleDateWithTimeString uses to mean omitted, falls back to MEDIUM.
	 */
	private static int convertDateFormat(int dateFormat) {
		switch (dateFormat) {
			case 0: return DateFormat.FULL;
			case 1: return DateFormat.LONG;
			case 2: return DateFormat.MEDIUM;
			case 3: return DateFormat.SHORT;
		}
		return DateFormat.MEDIUM;
	}

	/**
	 * Formats a millisecond epoch value using the locale from the app's resource configuration. A
	 * format of 9 omits that part: date 3 with time 9 gives a short date only. When both or
	 * neither are 9 a combined date-time is produced, and since 9 maps to MEDIUM, 9 and 9 gives
	 * medium date and time. Any exception returns "".
	 */
	public static String getLocaleDateWithTimeString(long unixTime, int dateFormat,
			int timeFormat) {
		try {
			Date date = new Date(unixTime);
			Configuration configuration = XGenEngineStarter.getActivity()
					.getApplicationContext().getResources().getConfiguration();
			Locale locale = configuration.locale;
			java.text.DateFormat fmt;
			if ((dateFormat != 9) && (timeFormat == 9)) {
				fmt = DateFormat.getDateInstance(convertDateFormat(dateFormat),
						locale);
			} else
			if ((dateFormat == 9) && (timeFormat != 9)) {
				fmt = SimpleDateFormat.getTimeInstance(convertDateFormat(timeFormat),
						locale);
			} else {
				fmt = SimpleDateFormat.getDateTimeInstance(
						convertDateFormat(dateFormat), convertDateFormat(timeFormat),
						locale);
			}

			return fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return("");
	}

	/**
	 * Reparses a fixed MM/dd/yy string into the default locale's short date format; if parsing
	 * fails the input string is returned unchanged.
	 */
	public static String getLocaleDateString(String oldDateString) {
		String result = oldDateString;

		try {
			SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yy");
			Date date = fmt.parse(oldDateString);
			DateFormat localeFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			result = localeFormat.format(date);
		} catch (Exception e) {
		}
		return(result);
	}

	/**
	 * Returns the music stream volume as a fraction of its maximum, so level 5 of 15 gives about
	 * 0.333.
	 */
	public static float getSoundVolume() {
		AudioManager mgrAudio = (AudioManager) XGenEngineStarter.getActivity().getSystemService(Context.AUDIO_SERVICE);
		return((float)mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Status codes: 1 means no active network, 2 Wi-Fi, 3 mobile data, and 0 any other connection
	 * type.
	 */
	public static int getNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager) XGenEngineStarter.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			int type = netInfo.getType();
			switch (type) {
				case ConnectivityManager.TYPE_WIFI:
					return 2;
				case ConnectivityManager.TYPE_MOBILE:
					return 3;
				default:
					return 0;
			}
		}
		return 1;
	}

	/**
	 * Returns "" when app-specific external storage is unavailable, and getExternalFilesTmpDir
	 * passes that empty result on.
	 */
	public static String getExternalFilesDir(){
		Activity activity = XGenEngineStarter.getActivity();
		File filesDir = activity.getExternalFilesDir(null);
		if(filesDir != null){
			return filesDir.getAbsolutePath();
		}
		return "";
	}

	public static String getExternalFilesTmpDir(){
		String filesDir = getExternalFilesDir();

		if(!filesDir.equals(""))
			return filesDir+"/tmp";
		return "";
	}

	/**
	 * Deletes only direct children of the tmp folder; File.delete does not remove a non-empty
	 * directory, so nested content remains.
	 */
	public static void clearExternalFilesTmpDir(){
		File tmpDir = new File(getExternalFilesTmpDir());

		String[] children = tmpDir.list();
		if(children != null){
			for (int i = 0; i < children.length; i++) {
				new File(tmpDir, children[i]).delete();
			}
		}
	}

	/**
	 * All view work happens on the UI thread. The engine surface is paused and hidden, and a
	 * full-screen layout holding the video view is added on top. Tapping the layout or reaching
	 * the end of the video both route to completeVideo with the same callback id.
	 */
	public static void playVideo(final String movieName, final long callbackId){

		final Activity theActivity = XGenEngineStarter.getActivity();
		theActivity.runOnUiThread(new Runnable() {
			public void run() {
				XGenEngineStarter.getInstance().getSurfaceView().onPause();
				final View surfaceView = XGenEngineStarter.getInstance().getSurfaceViewAsSurfaceView();
				surfaceView.setVisibility(View.INVISIBLE);
				final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				final LinearLayout videoLayout = new LinearLayout(theActivity);
				videoLayout.setOrientation(LinearLayout.VERTICAL);
				videoLayout.setGravity(Gravity.CENTER);

				final VideoViewCustom videoView = new VideoViewCustom(theActivity);

				DisplayMetrics realDisplayMetrics = new DisplayMetrics();
				// Real metrics include the system bar areas, so the video is sized to the whole
				// physical screen rather than the app window.
				theActivity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

				final int realScreenHeight = realDisplayMetrics.heightPixels;
				final int realScreenWidth = realDisplayMetrics.widthPixels;

				videoView.setDimensions(realScreenWidth, realScreenHeight);
				videoView.getHolder().setFixedSize(realScreenWidth, realScreenHeight);

				videoView.setFocusable(true);
				videoView.setFocusableInTouchMode(true);

				// Playback starts only once the player reports prepared, since setVideoURI loads
				// the file asynchronously.
				MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						if (mediaPlayer != null) {
							mediaPlayer.start();
						}
					}
				};

				videoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						completeVideo(surfaceView, videoView, videoLayout, callbackId);
					}
				});

				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						completeVideo(surfaceView, videoView, videoLayout, callbackId);
					}
				});

				videoView.setOnPreparedListener(preparedListener);

				videoView.requestFocus();
				videoLayout.addView(videoView);
				theActivity.addContentView(videoLayout, layoutParams);
				try{
					// Loads the named file from the app's raw resources; a failure here is only
					// printed, and the overlay stays until the user taps it.
					videoView.setVideoURI(Uri.parse("android.resource://" + theActivity.getPackageName() + "/raw/" + movieName));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Restores the engine surface and detaches the overlay. The native callback fires only when
	 * both views still had parents. A second call, such as a tap after playback has ended, finds
	 * the video view already detached and does nothing, so the callback is sent at most once per
	 * video.
	 */
	private static void completeVideo(final View surfaceView, final VideoViewCustom videoView, final LinearLayout videoLayout, final long callbackId){
		XGenEngineStarter.getActivity().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						surfaceView.setVisibility(View.VISIBLE);
						ViewGroup videoParent = (ViewGroup)videoView.getParent();
						if(videoParent != null){
							videoParent.removeView(videoView);
							ViewGroup layoutParent = (ViewGroup)videoLayout.getParent();
							if(layoutParent != null){
								layoutParent.removeView(videoView);
								layoutParent.removeView(videoLayout);

								XGenEngineStarter.getInstance().getSurfaceView().onResume();

								onVideoCompleted(callbackId);
							}
						}
					}
				});
	}

	/**
	 * Implemented on the native side; receives the id passed to playVideo.
	 */
	private static native void onVideoCompleted(long callbackId);

	/**
	 * Shares a file through a FileProvider content URI whose authority is the package name plus
	 * ".provider". Empty subject or text strings are left out of the intent, and if no activity
	 * can handle the intent the method returns without showing a chooser.
	 */
	public static void shareImage(String title, String mimeType, String path, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);

		Activity activity = XGenEngineStarter.getActivity();
		Uri uri = FileProvider.getUriForFile(
				activity,
				activity.getPackageName() + ".provider",
				new File(path));

		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Let the receiving app read the shared file
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (!subject.isEmpty()) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (!text.isEmpty()) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
		List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resInfoList.isEmpty())
			return;
		Intent chooserIntent = Intent.createChooser(shareIntent, title);
		activity.startActivity(chooserIntent);
	}

	/**
	 * Permission results must be forwarded here. Results for the general request are ignored. For
	 * any other code only the first grant result is used, and an empty results array counts as not
	 * granted.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  	if (requestCode == REQUEST_GENERAL_PERMISSIONS_REQUEST_CODE)
  		return; // Do nothing

  	boolean success = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
  	onRequestPermissionsResultCallback(requestCode, success);
	}

	private static native void onRequestPermissionsResultCallback(int requestCode, boolean success);

  /**
   * Opens this app's system details page; the return is reported through onActivityResult below,
   * whatever the user changed there.
   */
  public static void openAppSettings() {
		Activity activity = XGenEngineStarter.getActivity();
    Intent intent = new Intent();
    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
    intent.setData(uri);
    activity.startActivityForResult(intent, RC_SHOW_APPLICATION_SETTINGS);
  }

	/**
	 * Must be forwarded activity results; any request code other than RC_SHOW_APPLICATION_SETTINGS
	 * is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SHOW_APPLICATION_SETTINGS) {
			onOpenAppSettingsCallback();
		}
	}

	private static native void onOpenAppSettingsCallback();

	/**
	 * Asks the media scanner to index one file so other apps can see it; completion is only
	 * logged.
	 */
	public static void updateMediaCache(String filename) {
		Activity activity = XGenEngineStarter.getActivity();
		MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[] { filename.toString() },
			null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("XGEN", "Media file " + path + " scanned");
				}
			});
	}

	/**
	 * Requires the current activity to be an XGenMainActivity. Video is paused while the dialog is
	 * shown. The positive button reports true and cancelling with back or an outside tap reports
	 * false, and both paths resume video before calling back.
	 */
	public static void showMessage(final String title, final String message, final String positiveButton, final long callbackId){
		final XGenMainActivity activity = (XGenMainActivity)XGenEngineStarter.getActivity();
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.pauseVideo();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.resumeVideo();
							onMessageCallBack(true, callbackId);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							activity.resumeVideo();
							onMessageCallBack(false, callbackId);
						}
					});
					builder.show();
				}
			});
		}
	}

	private static native void onMessageCallBack(boolean ok, long callbackId);

	/**
	 * Renders text into an ARGB_8888 bitmap and returns its pixels cropped to the final size and
	 * flipped vertically. Colour components run from 0 to 1 and are scaled to 0 to 255, so 0.5
	 * rounds to 128.
	 */
	public static NativeTextResult makeNativeTextBitmap(String text,
														int font_size, float red, float green, float blue, float alpha,
														int horizontalAlignment, int verticalAlignment,
														int width, int height) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255)));
		textPaint.setTextSize(font_size);

		int autoWidthSize = 0;
		int autoHeightSize = 0;

		int canvasWidth = width;
		int canvasHeight = height;

		{
			// A zero width or height means auto-size: the text is laid out in a 1024-pixel box and
			// the final size is measured from the layout afterwards.
			if(width == 0) {
				autoWidthSize = 1;
				width = 1024;
				canvasWidth = width;
			}

			if(height == 0) {
				autoHeightSize = 1;
				height = 1024;
				canvasHeight = height;
			}
		}

		Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

		// Horizontal alignment applies only with a fixed width, since an auto width is cut to the
		// text itself; values outside 0 to 2 keep ALIGN_NORMAL.
		if(autoWidthSize == 0) {
			switch (horizontalAlignment) {
				case 0:
					alignment = Layout.Alignment.ALIGN_NORMAL;
					break;
				case 1:
					alignment = Layout.Alignment.ALIGN_CENTER;
					break;
				case 2:
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
					break;
			}
		} else
			alignment = Layout.Alignment.ALIGN_NORMAL;

		Bitmap source;
		Layout layout;

		layout = new StaticLayout(text, textPaint, width, alignment, 1.0f, 0, false);
		source = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(source);

		if(autoWidthSize != 0) {
			// Auto width is the width of the first line only, truncated to an int, so wrapped or
			// multi-line text wider than that line is clipped.
			width = (int)layout.getLineWidth(0);
		}

		float pos = 0.0f;

		if(autoHeightSize != 0) {
			height = layout.getHeight();
		} else {
			float layoutHeight = layout.getHeight();

			// With a fixed height of 100 and a layout height of 40, 1 (center) gives an offset of
			// 30 and 2 (bottom) gives 60; other values stay at the top.
			switch (verticalAlignment) {
				case 0:
					pos = 0.0f;
					break;
				case 1:
					pos = height / 2.0f - layoutHeight / 2.0f;
					break;
				case 2:
					pos = height - layoutHeight;
					break;
			}
		}

		canvas.save();
		canvas.translate(0, pos);

		layout.draw(canvas);
		canvas.restore();

		int rowBytes = source.getRowBytes();

		// The buffer is sized from rowBytes, which can exceed width * 4, so each row is later
		// sliced at its stride offset.
		ByteBuffer byteBuffer = ByteBuffer.allocate(rowBytes * source.getHeight());
		source.copyPixelsToBuffer(byteBuffer);

		byte[] pixels = byteBuffer.array();

		ByteBuffer bb = ByteBuffer.allocate(width * height * 4);

		// Copy rows bottom-up to flip the image vertically
		for (int i = 0; i < height; i++) {
			// Row i of the output takes source row height - i - 1, keeping only the first width *
			// 4 bytes. With an auto width of 200 on the 1024 canvas, each row copies 800 bytes
			// from a 4096-byte stride.
			int offset = (height - i - 1) * rowBytes;
			bb.put(Arrays.copyOfRange(pixels, offset, offset + width * 4));
		}

		byte[] flippedArray = bb.array();

		return new NativeTextResult(flippedArray, width, height);
	}
}
