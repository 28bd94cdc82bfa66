/*
 * Shows web content in a borderless, transparent dialog over the engine activity and reports
 * results through two native callbacks. The public entry points post their work to the UI thread.
 * There initWebView closes any existing dialog and builds a fresh WebView, so only one dialog and
 * one view are live, held in static fields shared with the listeners. TokenWebViewClient watches
 * page starts for a URL that begins with the stored target; on a match it closes the dialog and
 * passes that URL to onTokenCallback. JsBridge carries script results from runWebViewJavaScript to
 * onResultCallback, while openUrl and openFacebookPage hand URLs to other apps through view
 * intents.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class AndroidWeb {
    /**
     * Replaced on each initWebView call; the static handlers and listeners all act on whichever
     * instance is current.
     */
    private static WebView mWebView;
    private static Dialog dialog;
    /**
     * Prefix that ends the flow when a started page's URL begins with it. It is cleared to null
     * whenever the dialog closes, so a later page start no longer matches.
     */
    private static String mTargetUrl;

    /**
     * Default dialog size in density-independent units, width then height, used by resizeDialog
     * when a caller passes zero width or height. The portrait pair applies when the display is
     * narrower than it is tall.
     */
    static final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
    static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };

    public static boolean canOpenUrl(String url) {
        return true;
    }

    /**
     * Must run on the UI thread, and every public caller posts it through runOnUiThread. It builds
     * the view, the dialog and the window flags, then sizes and shows the dialog. Any exception is
     * printed, and fields already assigned keep their new values.
     */
    private static void initWebView(int x, int y, int w, int h, boolean cancelable, String urlError) {
        try {
            final Activity activity = XGenEngineStarter.getActivity();
            Log.d("XGEN", "WebView Create new webview, activity:" + activity);

            // An open dialog is torn down first, and mTargetUrl is cleared so the old flow's
            // target cannot match pages in the new view.
            if (dialog != null)
            {
                mTargetUrl = null;

                dialog.dismiss();
                dialog = null;
                mWebView.destroy();
            }

            mWebView = new WebView(activity);
            mWebView.setWebViewClient(new TokenWebViewClient(urlError));

            mWebView.setBackgroundColor(Color.TRANSPARENT);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAllowFileAccess(true);

            // The name androidInterface is the object that the wrapper built in
            // runWebViewJavaScript calls retValue on.
            mWebView.addJavascriptInterface(new JsBridge(), "androidInterface");

            // Create root Dialog view
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final FrameLayout rootView = new FrameLayout(activity);
            rootView.setLayoutParams(lp);
            rootView.addView(mWebView);

            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rootView);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Applies only from API 28. The attributes are written back with setAttributes after
            // the cutout mode is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                dialog.getWindow().setAttributes(layoutParams);
            }

            // A non-cancelable dialog lets touches outside its window pass to the activity behind
            // it and ignores the back key. Volume keys return false so the system still handles
            // them; other keys go to the engine's key handler, whose result decides whether the
            // dialog consumes them.
            if (!cancelable)
            {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                dialog.setCancelable(false);

                View decorView = dialog.getWindow().getDecorView();
                ViewUtils.makeViewImmersive(decorView);

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            return false;
                        }
                        else {
                            return XGenEngineStarter.onKey(mWebView, keyCode, event);
                        }
                    }
                });
            }
            else
            {
                // A cancelable dialog reports the back key or an outside tap as "error:user
                // cancelled" through the token callback, once it is closed like removeWebView.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        mTargetUrl = null;
                        // No dismiss call here, because cancelling already closes the dialog; only
                        // the static references are dropped before the callback.
                        dialog = null;
                        mWebView.destroy();
                        onTokenCallback("error:user cancelled");
                    }
                });
            }

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // A zero width or height here makes resizeDialog center a default-size window.
            resizeDialog(x, y, w, h);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides, resizes and reshows the current dialog on the UI thread. It does nothing if no dialog
     * is open when the runnable runs.
     */
    public static void resizeWebView(final int x, final int y, final int width, final int height)
    {
        try{
            final Activity activity = XGenEngineStarter.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                    {
                        dialog.hide();
                        resizeDialog(x, y, width, height);
                        dialog.show();
                    }
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Places the dialog window in pixels from the top-left corner. When either size is zero, it
     * takes the default pair for the current orientation, scales it by density with rounding and
     * centers it. For example, a 1080 by 1920 display at density 3 gives 840 by 1260 at x 120, y
     * 330.
     */
    private static void resizeDialog(final int x, final int y, final int width, final int height)
    {
        try {
            if (dialog != null) {
                int w;
                int h;
                int xx;
                int yy;

                if (width == 0 || height == 0)
                {
                    final Activity activity = XGenEngineStarter.getActivity();
                    final Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
                    final float density = activity.getResources().getDisplayMetrics().density;

                    float[] dims;

                    if(display.getWidth() < display.getHeight())
                    {
                        dims = DIMENSIONS_PORTRAIT;
                    } else {
                        dims = DIMENSIONS_LANDSCAPE;
                    }

                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    w = (int) ((dims[0] * density) + 0.5f);
                    h = (int) ((dims[1] * density) + 0.5f);

                    xx = (int) ((display.getWidth() - w)/2.0f);
                    yy = (int) ((display.getHeight() - h)/2.0f);
                }
                else
                {
                    w = width;
                    h = height;
                    xx = x;
                    yy = y;
                }

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                // Top-left gravity makes lp.x and lp.y absolute offsets instead of offsets from
                // the center.
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.x = xx;
                lp.y = yy;
                lp.width = w;
                lp.height = h;

                dialog.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog with the given markup, resolved against the app's assets
     * folder so relative links load packaged files. The empty urlError fails the client's length
     * check, so load errors get the default handling.
     */
    public static void showWebViewHtml(final String html, final int x, final int y, final int w, final int h)
    {
        try{
            final Activity activity = XGenEngineStarter.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initWebView(x, y, w, h, false, "");
                    mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * targetUrl is stored on the UI thread once initWebView has dismissed any open dialog. When a
     * started page's URL begins with it, the dialog closes and that URL goes to onTokenCallback. A
     * null or empty value disables this.
     */
    public static void showWebViewUrl(final String url, final String targetUrl, final int x, final int y, final int w, final int h, final boolean cancelable, final String urlError)
    {
        try{
            final Activity activity = XGenEngineStarter.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initWebView(x, y, w, h, cancelable, urlError);
                    mTargetUrl = targetUrl;
                    // mTargetUrl is already set before loading starts, so the first page start can
                    // match, including an immediate redirect to the target.
                    mWebView.loadUrl(url);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog on the UI thread and destroys its view without calling either native
     * callback. The target is cleared even when no dialog is open.
     */
    public static void removeWebView()
    {
        try{
            final Activity activity = XGenEngineStarter.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTargetUrl = null;
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        mWebView.destroy();
                    }
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Places the script after return inside an immediately called function in the current page, so
     * it must be a single expression. Its value, or the caught error, goes to
     * androidInterface.retValue and on to onResultCallback. For the script 1+1, the page computes
     * 2 and passes it to retValue.
     */
    public static void runWebViewJavaScript(final String script)
    {
        try{
            final Activity activity = XGenEngineStarter.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url =
                        "javascript:androidInterface.retValue(function(){try{return " +
                        script +
                        ";}catch(err){return err;}}())";

                    mWebView.loadUrl(url);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hands the URL to whichever app handles a view intent. A failure, such as no matching
     * activity, is printed and otherwise ignored.
     */
    public static void openUrl(String url)
    {
        try
        {
            final Activity activity = XGenEngineStarter.getActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a named page in the social app when its package is installed. If the app is enabled
     * with a version code at or above the threshold, it uses the web-modal link; otherwise it uses
     * the page link. If the package lookup or that intent throws, the page opens as a plain web
     * URL instead.
     */
    public static void openFacebookPage(String name)
    {
        final Activity activity = XGenEngineStarter.getActivity();

        try {
            final Context c = activity.getApplicationContext();
            boolean fbEnabled = c.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
            int fbVersionCode = c.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;

            if (fbEnabled && fbVersionCode >= 3002850) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://facewebmodal/f?href=https://www.facebook.com/%s", name)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://page/%s", name)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.facebook.com/%s", name))));
        }
    }

    /**
     * Native receivers: onResultCallback gets script results from JsBridge, and onTokenCallback
     * gets the matched URL or the user-cancel error text.
     */
    private static native void onResultCallback(String json);
    private static native void onTokenCallback(String url);

    /**
     * JavaScript interface methods are called on a WebView background thread, not the UI thread,
     * so onResultCallback is reached from there.
     */
    public static class JsBridge {
        @JavascriptInterface
        public void retValue(String json)
        {
            onResultCallback(json);
        }
    }

    public static class TokenWebViewClient extends WebViewClient
    {
        /**
         * Either a file URL, loaded directly, or any other non-empty value, rendered as markup
         * with the assets base URL. An empty or null value leaves load errors to the default
         * handling.
         */
        public String fallbackUrl = null;

        public TokenWebViewClient(String urlError) {
            super();
            fallbackUrl = urlError;
        }

        /**
         * Returning true claims every navigation. Market links open in the store app through a
         * view intent, and anything else loads into this same view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Log.d("XGEN", "AndroidWebViewClient shouldOverrideUrlLoading: " + urlString);

            if (urlString != null && urlString.startsWith("market://"))
            {
                final Activity activity = XGenEngineStarter.getActivity();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlString));
                activity.startActivity(intent);
            }
            else
            {
                view.loadUrl(urlString);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String urlString, Bitmap icon) {
            super.onPageStarted(view, urlString, icon);

            // The parse-and-format round trip yields the string that is compared with the target
            // prefix and passed to the callback.
            String pageUrl = Uri.parse(urlString).toString();
            boolean isTargetUrl = mTargetUrl != null && mTargetUrl.length() != 0 && pageUrl.startsWith(mTargetUrl);

            Log.d("XGEN", "AndroidWebViewClient onPageStarted: " + urlString + " targetUrl: " + mTargetUrl + " host: " + pageUrl + " isTargetUrl:" + isTargetUrl);

            if (isTargetUrl) {

                mTargetUrl = null;

                Log.d("XGEN", "WebView onTokenCallback");
                // The dialog closes before the native callback runs, and the callback receives the
                // whole started URL, including any query parameters after the prefix.
                dialog.dismiss();
                dialog = null;
                onTokenCallback(pageUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String urlString) {
            super.onPageFinished(view, urlString);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            Log.d("XGEN", "WebView onPageFinished: " + urlString);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            Log.d("XGEN", "AndroidWebViewClient onReceivedError: " + errorCode);

            if (fallbackUrl != null && fallbackUrl.length() != 0) {
                if (fallbackUrl.startsWith("file")) {
                    view.stopLoading();
                    view.loadUrl(fallbackUrl);
                } else {
                    view.loadDataWithBaseURL("file:///android_asset/", fallbackUrl, "text/html", "utf-8", null);
                }
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("XGEN", "AndroidWebViewClient onReceivedSslError: " + error.getPrimaryError());
            // Any certificate error cancels the load rather than proceeding.
            handler.cancel();
        }
    }
}
