/*
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the ad layout empty.
 */
package com.garlevel.alossi;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void load(Context context, LinearLayout container) {
        load(context, container, AdSettings.Placement.CONTENT);
    }

    public static void load(Context context, LinearLayout container, AdSettings.Placement placement) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
