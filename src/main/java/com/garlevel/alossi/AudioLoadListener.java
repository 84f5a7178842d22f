/*
 * One-method callback through which a finished tag read hands over the AudioInfo it produced.
 */
package com.garlevel.alossi;

/**
 * Receives the tags that MetadataTask or AssetInfoTask read.
 */
interface AudioLoadListener {
    void onLoaded(AudioInfo info);
}
