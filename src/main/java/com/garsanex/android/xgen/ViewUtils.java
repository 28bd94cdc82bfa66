/*
 * Sets the full-screen system UI flags on one view.
 */
package com.garsanex.android.xgen;

import android.view.View;

public class ViewUtils {
    /**
     * Hides the status and navigation bars in sticky immersive mode: a swipe shows them for a
     * while and they hide again by themselves.
     */
    public static void makeViewImmersive(View view) {
        // The LAYOUT_ flags let the content extend under the bars, so it is not resized when they
        // show or hide.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
