package com.Pelbero.sansinternet;

import android.content.Context;

/**
 * The application's name, as the share text's last resort.
 */
final class AppNames {
    private AppNames() {
    }

    /** The string resource of the application label, or 0 when the label is not a resource. */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int resId) {
        // 0 means the label is not a string resource, so it is loaded through the package manager
        // instead.
        if (resId != 0)
            return context.getString(resId);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
