/*
 * Lets MetadataTask read tags from a file packed in the app's assets rather than from a path.
 */
package com.garlevel.alossi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * MetadataTask for a bundled asset, given as its AssetFileDescriptor, which it closes once read.
 */
class AssetInfoTask extends MetadataTask {
    AssetInfoTask(AudioLoadListener listener, Runnable noInfo, Runnable failure) {
        super(listener, noInfo, failure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        final AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            // The offset and length select the asset's bytes inside the descriptor's file, and the
            // finally closes the descriptor even when setDataSource throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
