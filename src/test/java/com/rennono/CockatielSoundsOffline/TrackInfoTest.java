/*
 * Plain JUnit tests, with no Robolectric, of TrackInfo.parse and TrackInfo.empty. The status line
 * has seven comma-separated fields: current listeners, online flag, peak, maximum, unique
 * listeners, bitrate and song title, in any HTML wrapping or none. parse returns null when no such
 * line is found, and empty returns one shared instance with a blank title.
 */
package com.rennono.CockatielSoundsOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The parsing rules of the SHOUTcast v1 status page /7.html.
 */
public class TrackInfoTest {

    @Test
    public void parsesTheStatusLineInAnyWrapping() {
        TrackInfo info = TrackInfo.parse("<html><body>12,1,40,100,9,128,Cockatiel Song</body></html>");
        assertNotNull(info);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Cockatiel Song", info.getStreamTitle());

        // tags in upper case with a head, or no tags at all
        info = TrackInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,4,50,2,64,Whistle</BODY></HTML>\n");
        assertEquals(3, info.currentListeners);
        assertEquals("Whistle", info.getStreamTitle());
        assertEquals(64, TrackInfo.parse("3,1,4,50,2,64,Whistle").bitrate);

        // an empty song title is "", never null
        assertEquals("", TrackInfo.parse("<html><body>0,1,0,32,0,96,</body></html>").getStreamTitle());
    }

    @Test
    public void songTitleIsEverythingAfterTheSixthComma() {
        // Only the first six commas split the line, so commas and "<3" stay inside the title.
        TrackInfo info = TrackInfo.parse("<html><body>5,1,8,100,4,128,Birds, Bells, and <3 Whistles</body></html>");
        assertEquals("Birds, Bells, and <3 Whistles", info.getStreamTitle());
        assertEquals(128, info.bitrate);
    }

    @Test
    public void statusZeroMeansOffline() {
        // A status of 0 is kept as it is, and the other fields are still parsed.
        TrackInfo info = TrackInfo.parse("<html><body>0,0,7,100,0,128,</body></html>");
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
    }

    @Test
    public void bodyWithoutTheStatusLineGivesNull() {
        assertNull(TrackInfo.parse(null));
        assertNull(TrackInfo.parse(""));
        assertNull(TrackInfo.parse("<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>"));
        // Neither the HTML error page nor the ICY error line holds a status line.
        assertNull(TrackInfo.parse("ICY 404 Resource Not Found, sorry, try again, later, ok, bye"));
        // fewer than seven fields
        assertNull(TrackInfo.parse("<html><body>12,1,40,100,9,128</body></html>"));
        assertNull(TrackInfo.parse("<html><body>12,1,40</body></html>"));
    }

    @Test
    public void emptyIsOneSharedInstanceWithBlankTitle() {
        // Each call returns the same instance.
        assertSame(TrackInfo.empty(), TrackInfo.empty());
        assertEquals("", TrackInfo.empty().getStreamTitle());
        assertEquals(0, TrackInfo.empty().online);
    }
}
