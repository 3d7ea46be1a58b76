/*
 * Tests the player end to end: one AppHost per test launches the app, and start() waits until the
 * service holds the playlist the screen lists. row(), pick() and menu() drive the list, row
 * context menus and the options menu. h.advance moves playback time, and the assertions read the
 * service, the widgets, toasts and stored preferences. reopen() destroys the screen and builds a
 * new one, so later checks show what the new screen restores.
 */
package com.rennono.CockatielSoundsOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The player's jobs, each from the app's start through the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppHost h = new AppHost();

    /**
     * These helpers look things up again on every call, so after reopen() they read the new
     * screen.
     */
    private AudioService service() { return h.service(AudioService.class); }
    private int current() { return service().getPlaylist().getCurrentIndex(); }
    private SeekBar bar() { return (SeekBar) h.screen().findViewById(R.id.seekbar); }
    private ImageView view(int id) { return (ImageView) h.screen().findViewById(id); }
    private boolean timeHidden() { return h.screen().findViewById(R.id.time_current).getVisibility() != View.VISIBLE; }
    private String pref(String key) {
        // Missing keys read as null, so a test sees whether a mode was ever stored.
        return h.app.getSharedPreferences("com.example.CockatielSoundsOffline.AudioActivity", 0).getString(key, null);
    }

    /** Runs the app until the screen lists the playlist that the manager loads on its thread. */
    private void ready() {
        RecyclerView list = (RecyclerView) h.screen().findViewById(R.id.recycler);
        // Waits up to 20 seconds until the adapter exists, has rows and the service holds a
        // playlist; a timeout is not asserted here, so later checks fail instead.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0 || service().getPlaylist() == null); ) {
            h.run();
        }
    }

    private void start() {
        h.start();
        ready();
    }

    private void reopen() {
        h.controller.pause().stop().destroy();
        h.run();
        // The new activity is built from the package's launch intent, as a user reopening the app
        // would start it.
        h.controller = Robolectric.buildActivity(Audio104576.class,
                h.app.getPackageManager().getLaunchIntentForPackage(h.app.getPackageName())).setup();
        ready();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) h.screen().findViewById(R.id.recycler);
        // MeasureSpec 0 means unspecified, so the list measures freely before the 480x2000 layout
        // binds the rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks its context menu item of that title. */
    private void pick(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items match on the resolved title text, and each matching item is selected.
            if (item.getTitle().toString().equals(h.app.getString(title))) {
                h.screen().onContextItemSelected(item);
            }
        }
        h.run();
    }

    private void menu(int id) {
        shadowOf(h.screen()).clickMenuItem(id);
        h.run();
    }

    @Test
    public void playingARowShowsItsTitleDurationProgressAndRow() {
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        start();
        pick(1, R.string.audio_context_menu_play);
        // One play gives exactly two state broadcasts: "Preparing", then "Playing".
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Cockatiel Chirp", h.text(R.id.track_title));
        assertEquals(AppHost.DURATION, bar().getMax());
        assertTrue(h.shown(R.id.pause));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        h.advance(1000);
        // After 1000 ms the elapsed time reads "0:01".
        assertEquals("0:01", h.text(R.id.time_current));
        h.advance(1000);
        assertEquals("0:02", h.text(R.id.time_current));
    }

    @Test
    public void pauseKeepsThePositionAndBlinksPlayResumesThere() {
        start();
        h.tapRow(1);
        h.advance(1500);
        h.click(R.id.pause);
        int paused = service().getPosition();
        assertTrue(service().isPaused());
        h.advance(500);
        // While paused the current time blinks: hidden 500 ms after the pause at 1500 ms, and
        // shown again another 500 ms later.
        assertTrue(timeHidden());
        h.advance(500);
        assertFalse(timeHidden());
        assertEquals(paused, service().getPosition());
        h.click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(1, current());
        h.advance(1000);
        // One second after resuming, the position has moved on by 1000 to under 1200 ms from the
        // paused position.
        assertTrue(service().getPosition() >= paused + 1000 && service().getPosition() < paused + 1200);
        assertFalse(timeHidden());
    }

    @Test
    public void stopFromButtonOrMenuResetsBarTimeAndTitle() {
        start();
        h.tapRow(0);
        h.advance(2000);
        h.click(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(0, bar().getProgress());
        assertEquals("0:00", h.text(R.id.time_current));
        assertEquals("", h.text(R.id.track_title));
        h.tapRow(2);
        h.advance(1000);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", h.text(R.id.track_title));
    }

    @Test
    public void prevAndNextPlayNeighboursOnlyOnTheServicesPlaylist() {
        start();
        h.tapRow(1);
        h.click(R.id.next);
        assertEquals(2, current());
        assertEquals("Cockatiel Song", h.text(R.id.track_title));
        assertTrue(row(2).isActivated());
        h.click(R.id.prev);
        h.click(R.id.prev);
        assertEquals("Cockatiel Whistle", service().getNowPlayingText());
        assertTrue(row(0).isActivated());

        // the service on another playlist: only the screen's cursor moves
        Playlist other = new Playlist();
        other.id = "other";
        other.items.add(new AudioItem("x.wav", "X", "", AudioItem.TrackType.ASSET));
        // The service now plays from another playlist, so the screen's buttons no longer control
        // it.
        service().setPlaylist(other);
        h.click(R.id.next);
        assertTrue(row(1).isActivated());
        // Next moved only the screen's highlight to row 1; the other playlist's index stays -1, so
        // nothing from it started.
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        start();
        h.tapRow(0);
        SeekBar bar = bar();
        // Calling the listener with fromUser true acts as a drag to 2500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        h.run();
        assertEquals(2500, service().getPosition());
        assertEquals(2500, bar.getProgress());
        // 2500 ms shows as "0:02", so partial seconds are dropped.
        assertEquals("0:02", h.text(R.id.time_current));
    }

    @Test
    public void shuffleIsSavedShownAndFollowedByNextAndTrackEnds() {
        start();
        Object off = view(R.id.indicator_shuffle).getColorFilter();
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(off, view(R.id.indicator_shuffle).getColorFilter());
        // The playlist's shuffle order decides both next and what follows a track's end.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        h.tapRow(order.get(0));
        h.click(R.id.next);
        assertEquals((int) order.get(1), current());
        // DURATION plus 100 ms takes playback past the track's end.
        h.advance(AppHost.DURATION + 100);
        assertEquals((int) order.get(2), current());
        assertTrue(service().isPlaying());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(off, view(R.id.indicator_shuffle).getColorFilter());
    }

    @Test
    public void repeatCyclesIsSavedShownAndRulesTrackEnds() {
        start();
        ImageView repeat = view(R.id.indicator_repeat);
        Object off = repeat.getColorFilter();
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        h.tapRow(3);
        h.advance(AppHost.DURATION + 100);
        // With ONE_TRACK, the track's end replays row 3.
        assertEquals(3, current());
        assertTrue(service().isPlaying());

        h.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        h.advance(AppHost.DURATION);
        // Row 3 is the last row, so with ALL_TRACKS its end wraps to row 0 and playback goes on.
        assertEquals(0, current());
        assertTrue(service().isPlaying());

        menu(R.id.repeat_mode_off);
        assertEquals("OFF", pref("REPEAT_MODE"));
        assertEquals(off, repeat.getColorFilter());
        h.tapRow(3);
        h.advance(AppHost.DURATION + 100);
        // With repeat off, the end of the last row stops playback.
        assertTrue(service().isStopped());
    }

    @Test
    public void anUnplayableSoundShowsTheErrorAndCountsIt() {
        start();
        Playlist list = service().getPlaylist();
        // Row 0 now names a file that does not exist, and row 1 a stream that ShadowMediaPlayer
        // will fail with an IOException.
        list.getItem(0).url = "missing.wav";
        AudioItem web = list.getItem(1);
        web.url = "http://127.0.0.1:1/none.mp3";
        web.trackType = AudioItem.TrackType.STREAM;
        ShadowMediaPlayer.addException(DataSource.toDataSource(web.url), new IOException("unreachable"));
        h.tapRow(0);
        assertEquals("Unable to play Cockatiel Whistle", h.text(R.id.track_title));
        // A failed play counts once, and the service ends up stopped.
        assertEquals(1, service().errorCount);
        assertTrue(service().isStopped());
        h.tapRow(1);
        assertEquals("Unable to play Cockatiel Chirp", h.text(R.id.track_title));
    }

    @Test
    public void reopeningTheScreenShowsThePlayingOrPausedTrack() {
        start();
        h.tapRow(2);
        h.advance(1200);
        reopen();
        assertEquals("Cockatiel Song", h.text(R.id.track_title));
        // The new screen shows 1200 ms as "0:01", with the total time taken from the service's
        // track.
        assertEquals("0:01", h.text(R.id.time_current));
        assertEquals("0:04", h.text(R.id.time_total));
        assertTrue(h.shown(R.id.pause));
        assertTrue(row(2).isActivated());
        h.click(R.id.pause);
        reopen();
        assertTrue(h.shown(R.id.play));
        h.advance(500);
        // The paused state is restored after reopening, so the time blinks again.
        assertTrue(timeHidden());
    }
}
