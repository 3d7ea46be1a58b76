package com.rennono.CockatielSoundsOffline;

import java.util.regex.Pattern;

/**
 * What a SHOUTcast v1 server tells about a live stream on its status page /7.html. empty() is one
 * shared instance meaning "nothing found": callers compare against it with ==.
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(new int[6], "");

    /** An HTML tag: "<" then a letter, "/" or "!", so a "<3" in a song title stays. */
    private static final Pattern TAG = Pattern.compile("<[/!]?[A-Za-z][^<>]*>");

    final int currentListeners;
    /** STREAMSTATUS: 0 when the stream is offline. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    private TrackInfo(int[] numbers, String streamTitle) {
        this.currentListeners = numbers[0];
        this.online = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.streamTitle = streamTitle;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. Never null. */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a /7.html body: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, usually inside html and body tags (which may be absent
     * or in any case). The song title is everything after the sixth comma, commas included.
     * Returns null when the body isn't such a line: fewer than seven fields, or a first six field
     * that isn't a whole number.
     * Example: "<html><body>2,1,5,100,3,128,Birds, live</body></html>" gives 2 listeners, online,
     * bitrate 128 and the title "Birds, live".
     */
    static TrackInfo parse(String html) {
        if (html == null) {
            return null;
        }
        String[] fields = TAG.matcher(html).replaceAll("").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(numbers, fields[6].trim());
    }
}
