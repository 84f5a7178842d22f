/*
 * Inherits all of Audio450201; the title is set after super.onCreate has installed the toolbar.
 */
package com.garlevel.alossi;

import android.os.Bundle;

/**
 * The audio screen of section 453568: the same screen as Audio450201, under its own title.
 */
public class Audio453568 extends Audio450201 {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio453568_activity_title);
    }
}
