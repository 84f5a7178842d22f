/*
 * Stand-in for the ad service's settings, which are not rebuilt: only the placement the screens name.
 */
package com.garlevel.alossi;

public final class AdSettings {

    public enum Placement {
        CONTENT
    }
}
