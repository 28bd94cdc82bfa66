/*
 * Reports one feature flag that is always off, since isEnabled() returns false with no condition.
 */
package com.garsanex.android.xgen;

public class FeatureToggle {
    public static boolean isEnabled() {
        return false;
    }
}
