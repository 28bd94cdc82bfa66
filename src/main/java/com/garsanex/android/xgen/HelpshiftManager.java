/*
 * Empty resume hook; calling it has no effect.
 */
package com.garsanex.android.xgen;

/**
 * Hook for the Helpshift SDK, which is not part of this project: a no-op.
 */
public class HelpshiftManager {
    public static void onResume() {
    }
}
