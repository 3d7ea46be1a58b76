/*
 * Unit tests of Playlist navigation on a three-track list built by list(), checking what next
 * (given a trigger) or previous returns and which index it leaves, under each repeat mode and with
 * a fixed shuffle order, plus the text TimeFormat gives for millisecond values.
 */
package com.rennono.CockatielSoundsOffline;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Playlist's moves under each repeat and shuffle mode, and the player's time format. */
public class PlaylistRulesTest {
    private static final Playlist.PlaylistTrigger MANUAL = Playlist.PlaylistTrigger.MANUAL;
    private static final Playlist.PlaylistTrigger END = Playlist.PlaylistTrigger.COMPLETION;

    /**
     * Three asset items named T0 to T2; current may be -1 for no current track.
     */
    private static Playlist list(Playlist.RepeatMode repeat, int current) {
        Playlist p = new Playlist();
        for (int i = 0; i < 3; i++) {
            p.items.add(new AudioItem(i + ".wav", "T" + i, "", AudioItem.TrackType.ASSET));
        }
        p.repeatMode = repeat;
        p.currentIndex = current;
        return p;
    }

    /** Moves forward (trigger) or back (null) and checks whether it moved and where it is. */
    private static void move(Playlist p, Playlist.PlaylistTrigger trigger, boolean moved, int index) {
        // A non-null trigger calls next with it, while null calls previous; both results and the
        // new index are checked.
        assertEquals(moved, trigger != null ? p.next(trigger) : p.previous());
        assertEquals(index, p.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousUnderEachRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF, -1);
        // From -1 a manual next starts at 0, previous at 0 fails without repeat, and a completion
        // on the last track does not move.
        move(off, MANUAL, true, 0);
        move(off, null, false, 0);
        off.setCurrentIndex(2);
        move(off, END, false, 2);

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, 1);
        one.position = 900;
        // Under ONE_TRACK a completion replays the same track from position 0, but a manual next
        // still advances and stops at the last track.
        move(one, END, true, 1);
        assertEquals(0, one.position);
        move(one, MANUAL, true, 2);
        move(one, MANUAL, false, 2);

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps in both directions: completion on 2 goes to 0 and previous from 0 goes
        // to 2.
        move(all, END, true, 0);
        move(all, null, true, 2);
    }

    @Test
    public void shuffleMovesInTheShuffleOrder() {
        Playlist p = list(Playlist.RepeatMode.OFF, 2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 next goes 2 to 0 to 1, stops at 1 under OFF, and previous steps back
        // to 0; under ALL_TRACKS next from 1 wraps to 2.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        move(p, MANUAL, true, 0);
        move(p, END, true, 1);
        move(p, MANUAL, false, 1);
        move(p, null, true, 0);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        move(p, MANUAL, true, 2);
        move(p, null, true, 1);
    }

    @Test
    public void timesShowAsMinutesAndSecondsOrHours() {
        // Negative times show as 0:00, seconds are truncated (59999 gives 0:59), and an hours
        // field appears only at an hour or more: 3545000 is 59:05 but 3605000 is 1:00:05.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("59:05", TimeFormat.format(3545000));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }
}
