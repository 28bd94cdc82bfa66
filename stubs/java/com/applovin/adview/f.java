/*
 * Stand-in for the AppLovin SDK's com.applovin.adview.f, which no registry serves: a(params, mode)
 * sets the window's display-cutout mode (1 is short edges), as AndroidWeb's comment beside its
 * call says.
 */
package com.applovin.adview;

import android.view.WindowManager;

public class f {
    public static void a(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
