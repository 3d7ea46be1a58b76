/*
 * Reads the user's stream type from the default shared preferences, falling back to STREAM when
 * none is stored.
 */
package com.rennono.CockatielSoundsOffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, in the default shared preferences.
 */
final class PodcastPreferences {
    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        // A stored name must match a StreamType constant exactly.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
