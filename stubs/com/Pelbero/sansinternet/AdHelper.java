package com.Pelbero.sansinternet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper, which can't be had here. It shows no ad: the content-ad
 * container stays empty and is hidden so it takes no room.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** The real service resets its ad state when a screen restarts; there is none here. */
    public static void reset() {
    }
}
