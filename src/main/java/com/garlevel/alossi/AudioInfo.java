/*
 * Plain holder that MetadataTask fills and the screens' track-info listeners read.
 */
package com.garlevel.alossi;

/**
 * A track's tags as MetadataTask reads them; a tag the file lacks is null.
 */
class AudioInfo {
    String artist;
    String album;
    String year;
}
