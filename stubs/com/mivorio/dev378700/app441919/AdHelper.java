/*
 * Empty static methods; no instance can be made.
 */
package com.mivorio.dev378700.app441919;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network banner, which is not rebuilt: no ad is loaded and the banner
 * container stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
