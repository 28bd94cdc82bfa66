/*
 * Closes the on-screen keyboard for the engine's activity.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class AndroidInput {
    /**
     * Hides the soft keyboard from the activity's window.
     */
    public static void dismiss() {
        Activity activity = XGenEngineStarter.getActivity();
        // Uses the activity kept by XGenEngineStarter, so a starter must exist. The decor view's
        // token works whichever view holds focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
