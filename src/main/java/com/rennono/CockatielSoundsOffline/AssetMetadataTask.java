package com.rennono.CockatielSoundsOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as its open AssetFileDescriptor; the descriptor is closed
 * once the retriever has it.
 */
final class AssetMetadataTask extends LoaderTask.TagTask<AssetFileDescriptor> {

    AssetMetadataTask(LoaderTask.Callback callback) {
        super(callback);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
