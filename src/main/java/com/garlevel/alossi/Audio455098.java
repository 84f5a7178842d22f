/*
 * Inherits all of Audio455121; the title is set after super.onCreate, so it replaces any title set
 * there.
 */
package com.garlevel.alossi;

import android.os.Bundle;

/**
 * The audio screen of section 455098: the same screen as Audio455121, under its own title.
 */
public class Audio455098 extends Audio455121 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio455098_activity_title);
    }
}
