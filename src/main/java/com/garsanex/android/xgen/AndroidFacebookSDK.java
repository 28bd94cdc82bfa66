/*
 * Static entry points for create, activity result and state saving, all with empty bodies. The
 * activity can call them in any order and with any arguments, and nothing changes.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hook for the Facebook SDK, which is not part of this project: every callback is a no-op.
 */
public class AndroidFacebookSDK {
    public static void onCreate(Context context, Bundle savedInstanceState) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onSaveInstanceState(Bundle outState) {
    }
}
