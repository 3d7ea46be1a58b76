package com.rennono.CockatielSoundsOffline;

/**
 * Artist, album and year looked up for a track; "" where nothing was found.
 */
final class TrackData {

    final String artist;
    final String album;
    final String year;

    TrackData(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
