/*
 * Robolectric tests that start the app through AppHost and check what the first screen shows, then
 * what tapping a row does. Each test builds its own host and calls start before anything else; the
 * helpers read a view's text or visibility, and one returns the running AudioService.
 */
package com.rennono.CockatielSoundsOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void openingShowsTitleRowsAndControls() {
        AppHost host = new AppHost();
        Audio104576 screen = host.start();
        assertEquals("Cockatiel Sounds", screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio104576_track_titles);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // There is one adapter row per entry of the track-title array, so adding a title to the
        // array adds a row.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        String shown = host.describe();
        for (String title : titles) {
            // The whole screen description is the failure message, so a missing title shows what
            // was on screen.
            assertTrue(shown, shown.contains(title));
        }
        assertTrue(host.shown(R.id.music_controls));
        assertTrue(host.shown(R.id.play));
        // Before anything plays, play is offered and pause is hidden; the tap test checks that
        // they swap.
        assertFalse(host.shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysIt() {
        AppHost host = new AppHost();
        host.start();
        host.tapRow(2);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // Row 2 must be "Cockatiel Song", and the service's current item, the title view and the
        // 0:04 total-time label must all agree on it.
        assertEquals("Cockatiel Song", service.getCurrentItem().title);
        assertEquals("Cockatiel Song", host.text(R.id.track_title));
        assertEquals("0:04", host.text(R.id.time_total));
        assertEquals(AppHost.DURATION, ((SeekBar) host.screen().findViewById(R.id.seekbar)).getMax());
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
    }
}
