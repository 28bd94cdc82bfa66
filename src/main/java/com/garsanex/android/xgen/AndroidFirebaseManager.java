/*
 * Accepts a context and saved state. The body is empty, so calling this has no effect at any point
 * of startup.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.os.Bundle;

/**
 * Hook for the Firebase SDK, which is not part of this project: a no-op.
 */
public class AndroidFirebaseManager {
    public static void onCreate(Context context, Bundle savedInstanceState) {
    }
}
