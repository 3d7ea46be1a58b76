/*
 * Robolectric tests that drive the app's main screen through AppHost and check how the playlist
 * manager loads the saved playlist, expands it from resource arrays and saves it. They check the
 * local broadcasts the manager sends and the JSON file it writes into the app's files directory. A
 * receiver registered before each test records every broadcast, in order, as "NAME" or
 * "NAME:STATUS" in heard, so a test can compare the exact sequence of manager steps, while
 * status() reads back the LoadStatus the manager stored. Tests age or rewrite the saved file
 * between starts to pick between loading and expanding. They also send manager intents directly to
 * provoke each error and cancel status.
 */
package com.rennono.CockatielSoundsOffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The saved playlist: the screen and Audio104576_PlaylistManager loading, expanding and saving it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are PREFIX + "broadcast." + name and commands are PREFIX + "action." +
     * name; setStatus drops PREFIX's last character to get the preferences name the status lives
     * under.
     */
    static final String PREFIX = Audio104576_PlaylistManager.getActionPrefix();
    /**
     * Extra keys the manager reads and writes are this prefix plus a name such as STATUS, FILENAME
     * or one of the resource id names in expand().
     */
    static final String EXTRA = "com.example.CockatielSoundsOffline.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to shift the saved file's creationTime.
     */
    static final long DAY = 86400000L;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the manager saves to; tests read it through saved() and overwrite it to steer what
     * the next start does.
     */
    final File file = new File(app.getFilesDir(), "Audio104576_playlist.json");
    /**
     * Broadcasts in arrival order; tests clear it just before the step whose broadcasts they
     * compare.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Every host started by start(), kept so stop() can close each one after the test.
     */
    final List<AppHost> hosts = new ArrayList<>();

    /** What the manager broadcasts: the action's last word and the status it carries. */
    final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts off PREFIX and "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            String name = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The manager is done after a load, so the status read here is the load's.
            if (name.equals("PLAYLIST_LOADED")) {
                status = status().name();
            }
            // A broadcast without a status is recorded as its bare name, which is why
            // PLAYLIST_EXPANDED and PLAYLIST_SAVED appear without a suffix in the expected lists.
            heard.add(status != null ? name + ":" + status : name);
        }
    };

    @Before
    public void listen() {
        AppHost.newProcess();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts the manager can send; only these reach heard.
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent filter matches only if it lists every category the intent carries, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (AppHost host : hosts) {
            host.close();
        }
    }

    /**
     * Records the host for cleanup, starts the screen, and then runs pending work so the manager's
     * load or expansion and its save are finished before the test asserts.
     */
    AppHost start() {
        AppHost host = new AppHost();
        hosts.add(host);
        host.start();
        host.run();
        return host;
    }

    LoadStatus status() { return Audio104576_PlaylistManager.getStatus(app); }

    JSONObject saved() throws Exception {
        // Reads the whole file as UTF-8 JSON; throws if the manager has not written it yet.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    /**
     * The resource titles in order; an expanded playlist is expected to list exactly these.
     */
    List<String> titles() { return Arrays.asList(app.getResources().getStringArray(R.array.Audio104576_track_titles)); }

    static List<String> rows(AppHost host) {
        // The rows are the titles of the recycler view's adapter items, in adapter order.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) host.screen().findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(((AudioItem) adapter.getItem(i)).title);
        }
        return rows;
    }

    /** Leaves the screen and lets its save finish. */
    void leave(AppHost host) {
        // Stopping the screen is what starts the manager's SAVE (see
        // leavingSavesAndComingBackReloadsOrExpands); run() lets that save complete before the
        // file is read.
        host.controller.pause().stop().destroy();
        host.run();
    }

    @Test
    public void firstStartExpandsShowsAndSaves() throws Exception {
        // With no saved file, the first load must report NOT_FOUND and fall back to expansion.
        assertFalse(file.exists());
        AppHost host = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(LoadStatus.SAVED, status());
        assertEquals(titles(), rows(host));
        // The saved items keep the resource order, compared title by title below.
        JSONArray items = saved().getJSONArray("items");
        assertEquals(titles().size(), items.length());
        for (int i = 0; i < items.length(); i++) {
            assertEquals(titles().get(i), items.getJSONObject(i).getString("title"));
        }
    }

    @Test
    public void nextStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // The first start writes the file; each round then edits the copy saved most recently.
        leave(start());
        // ages: just written, two days old, dated a day ahead
        for (long age : new long[] {0, 2 * DAY, -DAY}) {
            JSONObject json = saved();
            // Age 0 leaves the timestamp as saved, 2 * DAY moves it two days back, and -DAY moves
            // it a day into the future; both of the last two are expected to count as stale.
            json.put("creationTime", json.getLong("creationTime") - age);
            // Marks the first item so the first row shows whether the file was loaded (marker
            // kept) or re-expanded (resource title).
            json.getJSONArray("items").getJSONObject(0).put("title", "Saved Whistle");
            Files.write(file.toPath(), json.toString().getBytes(UTF_8));
            heard.clear();
            AppHost host = start();
            if (age == 0) {
                assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), heard);
                assertEquals("Saved Whistle", rows(host).get(0));
            } else {
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
                assertEquals(titles(), rows(host));
            }
            // Leaving saves again, so the next round ages the file this host just wrote rather
            // than the first one.
            leave(host);
        }
    }

    @Test
    public void refreshExpandsAgainKeepingTheCurrentTrack() {
        AppHost host = start();
        Audio104576 screen = host.screen();
        // Selects the third track so the test can check that the refresh keeps index 2.
        host.tapRow(2);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        Playlist before = host.service(AudioService.class).getPlaylist();
        heard.clear();

        MenuItem refresh = menu.findItem(R.id.refresh);
        // Choosing refresh is handled (true) and expands its action view, which stays expanded
        // until the manager finishes.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Running the queued work lets the expansion and save finish, which collapses the refresh
        // action view again.
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist after = host.service(AudioService.class).getPlaylist();
        // The refresh swaps in a new Playlist object but carries over the current index, the
        // shuffle mode and the "currentTrack" preference.
        assertNotSame(before, after);
        assertEquals(2, after.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(2, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));

        // an expansion that fails stops the spinning too
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh is already queued; clearing the cached playlist before run() makes that
        // expansion fail with ERROR_EXPANDING.
        Audio104576_PlaylistManager.setCachedPlaylist(null);
        host.run();
        assertEquals("ERROR:ERROR_EXPANDING", heard.get(heard.size() - 1));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void refreshFindsThePlayingTrackInTheNewOrder() throws Exception {
        leave(start());
        JSONObject json = saved();
        JSONArray items = json.getJSONArray("items");
        JSONArray reversed = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) {
            reversed.put(items.get(i));
        }
        // The file now lists the tracks in reverse, and because it is fresh the next start loads
        // it in that order.
        Files.write(file.toPath(), json.put("items", reversed).toString().getBytes(UTF_8));
        AppHost host = start();
        // Row 1 of the reversed list is the track that sits at index 2 in resource order, so after
        // the refresh the index must follow the track to 2 rather than stay 1.
        host.tapRow(1);
        assertTrue(host.screen().onOptionsItemSelected(shadowOf(host.screen()).getOptionsMenu().findItem(R.id.refresh)));
        host.run();
        assertEquals(titles(), rows(host));
        assertEquals(2, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        // describe() marks the current track with "> ", so the playing track is still Cockatiel
        // Song after the reorder.
        assertTrue(host.describe().contains("> Cockatiel Song"));
        // Next must move along the new, resource order from the found track.
        host.click(R.id.next);
        assertEquals("Cockatiel Contact Call", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrExpands() throws Exception {
        AppHost host = start();
        heard.clear();
        // Stop without destroy: the screen starts the manager's SAVE action, checked before run()
        // executes it.
        host.controller.pause().stop();
        assertEquals(PREFIX + "action.SAVE", shadowOf(app).peekNextStartedService().getAction());
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);

        heard.clear();
        host.controller.restart().start().resume();
        host.run();
        // Coming back with a fresh file reloads it and then saves.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), heard);

        host.controller.pause().stop();
        host.run();
        // A stored EXPANDED status makes the return expand instead of load, showing the return
        // path chooses by the stored status.
        setStatus(LoadStatus.EXPANDED);
        heard.clear();
        host.controller.restart().start().resume();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

        // no save while the manager expands
        setStatus(LoadStatus.EXPANDING);
        host.controller.pause().stop();
        // No service intent is started at all on this stop.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    void setStatus(LoadStatus status) {
        String appKey = PREFIX.substring(0, PREFIX.length() - 1);
        // commit() writes at once, so the next lifecycle step already reads the forced status.
        app.getSharedPreferences(appKey, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    Intent intent(String action) {
        // An explicit intent to the manager service with PREFIX + "action." + the given action.
        return new Intent(PREFIX + "action." + action, null, app, Audio104576_PlaylistManager.class);
    }

    /** Hands intents to the manager: it broadcasts one ERROR with the status getStatus reads back. */
    void fails(LoadStatus expected, AppHost host, Intent... intents) {
        // Sends each intent in order, runs them all, and then expects exactly one ERROR broadcast
        // whose status also matches what getStatus reads back.
        heard.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
        assertEquals(Arrays.asList("ERROR:" + expected), heard);
        assertEquals(expected, status());
    }

    Intent expand() {
        // The four resource arrays an expansion reads: track files, titles, descriptions and track
        // types.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio104576_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio104576_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio104576_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio104576_track_types);
    }

    @Test
    public void aPlayWaitingForItsPlaylistStartsOnTheExpandedOne() {
        // This host never starts the screen, so only the service work queued below runs.
        AppHost host = new AppHost();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio104576/playlist_0";
        Playlist empty = expander.build();
        // The expander gets only a name, and its playlist is cached so the PLAY request can refer
        // to it by id.
        Audio104576_PlaylistManager.setCachedPlaylist(empty);
        // PLAY asks for track 1 of that playlist and carries an immutable PendingIntent to EXPAND;
        // the test expects the service to fire it and play title 1 from the expanded list.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, empty.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, expand(), PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        assertEquals(titles().get(1), host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void managerReportsErrorsAndCancels() {
        AppHost host = new AppHost();
        Intent expand = expand();
        // A load intent without a file name fails as ERROR_LOADING.
        fails(LoadStatus.ERROR_LOADING, host, Audio104576_PlaylistManager.createLoadIntent(app, null));
        Audio104576_PlaylistManager.setCachedPlaylist(null);
        // With no cached playlist the expansion has nothing to expand and fails as
        // ERROR_EXPANDING.
        fails(LoadStatus.ERROR_EXPANDING, host, expand);
        // Saving fails with no cached playlist even when a file name is given, and again below
        // with a cached playlist but no file name.
        fails(LoadStatus.ERROR_SAVING, host, intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio104576/playlist_0";
        Audio104576_PlaylistManager.setCachedPlaylist(expander.build());
        fails(LoadStatus.ERROR_SAVING, host, intent("SAVE"));

        // A cancel is taken at once on the main thread; the worker's next load and expansion see it.
        fails(LoadStatus.CANCELLED_LOADING, host, intent("CANCEL"), Audio104576_PlaylistManager.createLoadIntent(app, "x.json"));
        fails(LoadStatus.CANCELLED_EXPANDING, host, expand);
    }

    @Test
    public void modesIndexAndPositionSurviveSaveAndLoad() throws Exception {
        AppHost host = start();
        Audio104576 screen = host.screen();
        // Sets track 2, shuffle, repeat-all and a 1500 ms position before leaving, so each can be
        // checked after the reload.
        host.tapRow(2);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        host.service(AudioService.class).seekTo(1500);
        Playlist before = host.service(AudioService.class).getPlaylist();
        leave(host);
        JSONObject json = saved();
        // The modes are saved as their enum names.
        assertEquals("SHUFFLE", json.getString("shuffleMode"));
        assertEquals("ALL_TRACKS", json.getString("repeatMode"));

        Playlist after = start().service(AudioService.class).getPlaylist();
        assertNotSame(before, after);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
        // The reloaded playlist is a new object but keeps the shuffle order, the index 2 and the
        // 1500 ms position.
        assertEquals(before.shuffleOrder, after.shuffleOrder);
        assertEquals(2, after.getCurrentIndex());
        assertEquals(1500, after.position);
    }
}
