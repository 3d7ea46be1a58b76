package com.rennono.CockatielSoundsOffline;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file, given by its path.
 */
final class FileMetadataTask extends LoaderTask.TagTask<String> {

    FileMetadataTask(LoaderTask.Callback callback) {
        super(callback);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String path) {
        retriever.setDataSource(path);
    }
}
