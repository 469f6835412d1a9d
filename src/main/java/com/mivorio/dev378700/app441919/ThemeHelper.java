/*
 * Looks up a theme colour and an app name from a Context for display.
 */
package com.mivorio.dev378700.app441919;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** The app's theme colour and name as the screens show them. */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so data holds the colour itself rather than a
        // reference to another resource.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    /** The string resource {@code value} when there is one, else the application label. */
    public static String getAppName(Context context, int value) {
        try {
            // An id with no string resource makes getString throw NotFoundException, which selects
            // the application label below.
            return context.getString(value);
        } catch (Resources.NotFoundException e) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
