package com.rennono.CockatielSoundsOffline;

/**
 * What Audio104576_PlaylistManager last did with the playlist, kept by name in its preferences.
 */
public enum LoadStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING, SAVED,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
