/*
 * Accepts activity results and does nothing with them.
 */
package com.garsanex.android.xgen;

import android.content.Intent;

/**
 * Hook for the VK SDK, which is not part of this project: a no-op.
 */
public class AndroidVkSDK {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
