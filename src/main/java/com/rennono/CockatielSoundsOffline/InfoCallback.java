package com.rennono.CockatielSoundsOffline;

/**
 * Receives the data looked up for a track, or null when the lookup found nothing.
 */
interface InfoCallback {
    void onTrackData(TrackData trackData);
}
