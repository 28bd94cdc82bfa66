/*
 * Robolectric tests of AndroidWeb's web dialog: showing HTML or a URL in a dialog at given bounds,
 * resizing it, running script with the result coming back through the androidInterface bridge,
 * reporting the first page whose URL starts with the target, falling back on load errors, handling
 * cancel and back, and opening outside links through intents. Helpers find the WebView inside the
 * latest dialog and feed its WebViewClient callbacks by hand, as a real WebView would. Each test
 * starts from a launched activity, and every dialog is removed afterwards so none carries over.
 */
package com.garsanex.android.xgen;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private XGenMainActivity activity;

    @Before
    public void launch() throws Exception {
        // Kept for reading the intents AndroidWeb starts.
        activity = LaunchedApp.launch().get();
    }

    @After
    public void removeDialog() {
        // The idle lets the dismissal run before the next test.
        AndroidWeb.removeWebView();
        LaunchedApp.idle();
    }

    private static Dialog dialog() {
        // The most recent dialog, so after a replacement this is the new one, not the one it
        // replaced.
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webView() {
        // Relies on the WebView being the first child of the first child in the dialog's content
        // frame.
        ViewGroup content = dialog().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static WebViewClient showUrl(String target, boolean cancelable, String urlError) {
        // Always loads the login page with zero bounds, which selects the default size; only
        // target, cancelability and error fallback vary.
        AndroidWeb.showWebViewUrl("https://login.test/", target, 0, 0, 0, 0, cancelable, urlError);
        LaunchedApp.idle();
        return shadowOf(webView()).getWebViewClient();
    }

    private String nextStartedUri() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static void assertBounds(Dialog dialog, int... xywh) {
        // Compares the window's x, y, width and height in px, in that order.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertArrayEquals(xywh, new int[] { lp.x, lp.y, lp.width, lp.height });
    }

    @Test
    public void webDialogsShowResizeRunScriptsReportTokensAndOpenLinks() throws Exception {
        AndroidWeb.showWebViewHtml("<p>hi</p>", 10, 20, 300, 200);
        Dialog html = dialog();
        assertTrue(html.isShowing());
        assertEquals("<p>hi</p>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        assertBounds(html, 10, 20, 300, 200);
        AndroidWeb.resizeWebView(0, 0, 0, 0); // default portrait 280x420 dp, centred on 320x470 mdpi
        // Centred default: (320 - 280) / 2 = 20 across and (470 - 420) / 2 = 25 down.
        assertBounds(html, 20, 25, 280, 420);
        AndroidWeb.runWebViewJavaScript("1+1");
        // The script is wrapped in a javascript: URL that passes its value to the bridge.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("javascript:androidInterface.retValue("));
        ((AndroidWeb.JsBridge) shadowOf(webView()).getJavascriptInterface("androidInterface")).retValue("2");
        assertTrue(LaunchedApp.engineSaid("AndroidWeb.onResultCallback(2)"));
        AndroidWeb.removeWebView();
        assertFalse(html.isShowing());

        WebViewClient client = showUrl("https://done.test/cb", false, "");
        WebView web = webView();
        assertEquals("https://login.test/", shadowOf(web).getLastLoadedUrl());
        // A non-http link leaves the dialog and is opened through an activity intent.
        client.shouldOverrideUrlLoading(web, "market://details?id=game");
        assertEquals("market://details?id=game", nextStartedUri());
        boolean[] cancelled = { false };
        // On an SSL error the handler is cancelled, so the page does not load past the error.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://login.test/"));
        assertTrue(cancelled[0]);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // A URL starting with the target closes the dialog and reports the whole URL, query
        // included.
        client.shouldOverrideUrlLoading(web, "https://done.test/cb?token=t1");
        LaunchedApp.idle();
        assertFalse(dialog().isShowing());
        assertTrue(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(https://done.test/cb?token=t1)"));

        AndroidWeb.openUrl("https://example.test/");
        assertEquals("https://example.test/", nextStartedUri());
        // With no Facebook app installed, the page opens as a web URL.
        AndroidWeb.openFacebookPage("game");
        assertEquals("https://www.facebook.com/game", nextStartedUri());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        AndroidWeb.openFacebookPage("game");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/game", nextStartedUri());
    }

    @Test
    public void tokenTargetIsAPrefixReportedOnceKeptOverAnOpenDialogAndDisabledWhenEmptyOrRemoved() {
        WebViewClient client = showUrl("https://done.test/cb", false, "");
        WebView web = webView();
        // Same host but not starting with the target, so the dialog stays and nothing is reported.
        client.onPageStarted(web, "https://done.test/other", null);
        assertTrue(dialog().isShowing());
        // A fragment after the target still counts as starting with it.
        client.onPageStarted(web, "https://done.test/cb#token=t2", null);
        assertFalse(dialog().isShowing());
        assertTrue(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(https://done.test/cb#token=t2)"));
        LaunchedApp.clearLines();
        client.onPageStarted(web, "https://done.test/cb#token=t2", null);

        client = showUrl("https://done.test/cb", false, "");
        web = webView();
        // After removal, the old client's callbacks report nothing.
        AndroidWeb.removeWebView();
        LaunchedApp.idle();
        client.onPageStarted(web, "https://done.test/cb#token=t2", null);
        assertFalse(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(https://done.test/cb#token=t2)"));

        // An empty target turns reporting off, although every URL starts with the empty string.
        client = showUrl("", false, "");
        client.onPageStarted(webView(), "https://login.test/", null);
        assertTrue(dialog().isShowing());
        assertFalse(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(https://login.test/)"));

        client = showUrl("https://done.test/cb", false, ""); // replaces the dialog still showing
        client.onPageStarted(webView(), "https://done.test/cb?token=t3", null);
        assertFalse(dialog().isShowing());
        assertTrue(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(https://done.test/cb?token=t3)"));
    }

    @Test
    public void errorFallbackLoadsFileUrlOrHtmlOrNothing() {
        WebViewClient client = showUrl("", false, "file:///android_asset/error.html");
        // A file URL fallback is loaded as a URL.
        client.onReceivedError(webView(), -2, "offline", "https://login.test/");
        assertEquals("file:///android_asset/error.html", shadowOf(webView()).getLastLoadedUrl());
        AndroidWeb.removeWebView();

        client = showUrl("", false, "<b>offline</b>");
        client.onReceivedError(webView(), -2, "offline", "https://login.test/");
        // A fallback that is not a file URL is loaded as HTML data.
        assertEquals("<b>offline</b>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        AndroidWeb.removeWebView();

        client = showUrl("", false, "");
        client.onReceivedError(webView(), -2, "offline", "https://login.test/");
        // With no fallback the last load stays the original page and no data is loaded.
        assertEquals("https://login.test/", shadowOf(webView()).getLastLoadedUrl());
        assertNull(shadowOf(webView()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void cancelReportedByCancelableDialogOnly() {
        WebViewClient client = showUrl("https://done.test/cb", true, "");
        WebView web = webView();
        Dialog cancelled = dialog();
        // Only a cancelable dialog reports a cancel, as this error token.
        cancelled.cancel();
        LaunchedApp.idle();
        assertTrue(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(error:user cancelled)"));
        // The cancelled dialog is gone: a resize shows nothing and its page reports no token
        AndroidWeb.resizeWebView(0, 0, 0, 0);
        LaunchedApp.idle();
        assertFalse(cancelled.isShowing());
        client.onPageStarted(web, "https://done.test/cb?token=t4", null);
        assertFalse(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(https://done.test/cb?token=t4)"));
        AndroidWeb.removeWebView();
        LaunchedApp.clearLines();

        showUrl("https://done.test/cb", false, "");
        Dialog fixed = dialog();
        // The non-cancelable dialog ignores back as a cancel and passes it to the engine as key 4,
        // while volume up is not passed on.
        fixed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fixed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        LaunchedApp.idle();
        assertTrue(fixed.isShowing());
        assertTrue(LaunchedApp.engineSaid("XGenEngineStarter.nativeOnKey(4, 0)"));
        assertFalse(LaunchedApp.engineSaid("XGenEngineStarter.nativeOnKey(24, 0)"));
        assertFalse(LaunchedApp.engineSaid("AndroidWeb.onTokenCallback(error:user cancelled)"));
    }
}
