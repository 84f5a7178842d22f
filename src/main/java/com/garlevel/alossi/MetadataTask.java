/*
 * Works in two steps, doInBackground and onPostExecute of TrackInfoTask. The first opens the
 * source in a MediaMetadataRetriever, copies three tags into an AudioInfo and releases the
 * retriever in every case. The second picks one of the three callbacks. The failed flag carries an
 * error from the first step to the second, because both an error and an untagged file come back as
 * null.
 */
package com.garlevel.alossi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a local or remote (http, https) file with
 * MediaMetadataRetriever. On the main thread, tags go to the listener, a file with none of them to
 * noInfo, and a file that cannot be read to failure.
 */
class MetadataTask extends TrackInfoTask<Object, AudioInfo> {
    private final AudioLoadListener listener;
    private final Runnable noInfo;
    private final Runnable failure;
    private boolean failed;

    MetadataTask(AudioLoadListener listener, Runnable noInfo, Runnable failure) {
        this.listener = listener;
        this.noInfo = noInfo;
        this.failure = failure;
    }

    @Override
    protected AudioInfo doInBackground(Object... sources) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            final AudioInfo info = new AudioInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null stands for "no tags" only when all three tags are missing; a file with just a
            // year still goes to the listener.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (IOException | RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // A source that is not a String fails this cast, and that RuntimeException is caught in
        // doInBackground and reported as a failure.
        final String uri = (String) source;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        // failed is checked first because a failed read also returns null and would otherwise be
        // reported as noInfo.
        if (failed) {
            failure.run();
        } else if (info == null) {
            noInfo.run();
        } else {
            listener.onLoaded(info);
        }
    }
}
