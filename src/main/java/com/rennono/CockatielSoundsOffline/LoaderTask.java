package com.rennono.CockatielSoundsOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog, so the screen can hold and cancel
 * any of them through one field. Results arrive on the main thread; a cancelled task delivers
 * nothing.
 */
abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file or an asset. A missing tag is "".
     */
    interface Callback {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads the title, album, artist and year tags of one source with MediaMetadataRetriever. The
     * year is METADATA_KEY_YEAR, or the first four digits of the date when there is no year. A
     * source that can't be read gives "" for every tag, so the callback still runs and the dialog
     * shows the item's own title.
     */
    abstract static class TagTask<Source> extends LoaderTask<Source, String[]> {

        private final Callback callback;

        TagTask(Callback callback) {
            this.callback = callback;
        }

        /** Points the retriever at the source; throws when it can't be opened. */
        abstract void open(MediaMetadataRetriever retriever, Source source) throws IOException;

        @Override
        @SafeVarargs
        protected final String[] doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                open(retriever, sources[0]);
                String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
                if (year.isEmpty() && date.matches("\\d{4}.*")) {
                    year = date.substring(0, 4);
                }
                return new String[] {
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        year };
            } catch (IOException | RuntimeException e) {
                return new String[] { "", "", "", "" };
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected final void onPostExecute(String[] tags) {
            callback.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value.trim() : "";
        }
    }
}
