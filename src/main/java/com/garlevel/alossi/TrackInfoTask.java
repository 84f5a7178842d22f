package com.garlevel.alossi;

import android.os.AsyncTask;

/**
 * The common type of the track info fetches (StreamInfoTask, MetadataTask, AssetInfoTask), so that
 * a screen can cancel the one that is running. A cancelled fetch reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
