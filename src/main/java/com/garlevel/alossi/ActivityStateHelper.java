/*
 * Reads three values a screen needs once in onCreate: whether the manifest gives it a parent
 * screen, the label's resource id, and the app name. getAppName expects the id that
 * getAppLabelResId returned.
 */
package com.garlevel.alossi;

import android.app.Activity;
import android.content.Context;

/**
 * Values a screen reads once in onCreate and keeps (each caller's field holds -1 until then).
 */
public class ActivityStateHelper {

    /**
     * 1 when the manifest names a parent screen for the activity (up navigation goes there),
     * 0 when it names none.
     */
    public static int getParentKind(Activity activity) {
        return activity.getParentActivityIntent() != null ? 1 : 0;
    }

    /**
     * The string resource id of the app's label, 0 when the manifest gives the label as plain
     * text.
     */
    public static int getAppLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the label id that getAppLabelResId gave.
     */
    public static String getAppName(Context context, int labelResId) {
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        // This branch runs when labelResId is 0 or negative, so an app whose label is plain text
        // still gets a name from the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
