/*
 * A single constant, STREAM, which PodcastPreferences also uses as its default.
 */
package com.garlevel.alossi;

/**
 * How the audio screens play their tracks; the screens only store the user's choice.
 */
public enum PlayerType {
    STREAM
}
