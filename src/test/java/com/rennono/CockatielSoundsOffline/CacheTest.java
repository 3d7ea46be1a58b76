/*
 * Integration tests of offline copies. Each test runs a local HttpServer that answers every path
 * with 2000 bytes, saves a playlist of its URLs, starts the app through AppHost and drives
 * AudioCacheService through rows' context menus. Results are read from cache items, copy files,
 * the download notification and local broadcasts. gate holds "/slow" responses halfway, heard
 * keeps the last broadcast for each action, and requests counts server hits. waitFor pumps the
 * host until a condition holds or ten seconds pass.
 */
package com.rennono.CockatielSoundsOffline;

import static com.rennono.CockatielSoundsOffline.AudioCacheService.*;
import static com.rennono.CockatielSoundsOffline.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Offline copies, from the screen's context menus, of tracks on the test's own server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, by a test to let "/slow" responses finish or by stop() so that no handler
     * thread stays blocked.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Holds only the latest intent for each action; a later broadcast of the same action replaces
     * it.
     */
    final Map<String, Intent> heard = new HashMap<>();
    /**
     * Written on the server's handler threads and read on the test thread.
     */
    volatile int requests;
    HttpServer server;
    String base;
    AppHost host;
    AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        // A device's storage is mounted (Robolectric: "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.newProcess();
        // 2000 bytes, "/slow..." halfway waits for the gate
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath();
            requests++;
            // "/page..." paths claim text/html and all others audio/wav, which lets
            // failedDownloadsSetError check that a page is refused.
            ex.getResponseHeaders().add("Content-Type", name.startsWith("/page") ? "text/html" : "audio/wav");
            // "/missing..." answers 404 but still sends a 2000-byte body; the length is declared
            // before writing, so the client knows the full size up front.
            ex.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, 2000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // Other paths wait 0 seconds and go on at once; "/slow" paths wait up to 10 s, or
                // until the gate opens, between the two halves.
                gate.await(name.startsWith("/slow") ? 10 : 0, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Opening the gate first releases any handler still waiting, so the server stops with no
        // delay.
        gate.countDown();
        server.stop(0);
    }

    /** Saves a playlist of these tracks ("live..." a live stream) as the app does, and starts the app. */
    void start(String... names) throws Exception {
        String[] urls = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = base + names[i];
            // Names starting with "live" become LIVE_STREAM tracks and all others STREAM, which
            // changes the menu groups a row offers.
            types[i] = names[i].startsWith("live") ? "LIVE_STREAM" : "STREAM";
        }
        Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(app);
        playlist.name = "Audio104576/playlist_0";
        playlist.setTracks(urls, names, names, types);
        new Playlist.PlaylistStore(playlist.build()).save(app, "Audio104576_playlist.json");
        for (String action : new String[] {BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_ALREADY_IN_CACHE}) {
            IntentFilter filter = new IntentFilter(action);
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.put(action, intent);
                }
            }, filter);
        }
        host = new AppHost();
        host.start();
        cache = host.service(AudioCacheService.class);
        // Waits until the list shows one row per track, so the menus below find their rows.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == names.length);
    }

    RecyclerView list() {
        return (RecyclerView) host.screen().findViewById(R.id.recycler);
    }

    void waitFor(BooleanSupplier done) {
        // Each round runs the host once; the assertion afterwards fails the test if ten seconds
        // pass first.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens a row's context menu as a long press does, chooses group; gives the groups 11-19 offered. */
    String menu(int position, int group) {
        // Laying out a tall list makes view holders exist for the rows; without it
        // findViewHolderForAdapterPosition can return null.
        list().layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(host.screen());
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        String offered = "";
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only groups above 10 are recorded, space-separated in menu order; a live row gives
            // "14" and a downloaded track gives "14 19".
            offered += item.getGroupId() > 10 ? " " + item.getGroupId() : "";
            if (item.getGroupId() == group) {
                host.screen().onContextItemSelected(item);
                // The host runs straight after a selection, so quick effects are visible to the
                // very next assertion without a waitFor.
                host.run();
            }
        }
        return offered.trim();
    }

    void choose(int position, int group) {
        // Fails the test if the row did not offer the group; menu has already selected the item
        // either way.
        assertTrue(menu(position, group).contains("" + group));
    }

    CacheItem item(String name) {
        return cache.getItem(base + name);
    }

    File copy(String name) {
        // The path comes from the service and can be read before any file exists there.
        return new File(cache.getItemPath(base + name));
    }

    Notification notification() {
        // Looks the notification up by the download notification's id; null means none is shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    String heard(String action, String extra) {
        return heard.get(action).getStringExtra(extra);
    }

    @Test
    public void downloadShowsProgressThenOffersDelete() throws Exception {
        start("slow.wav", "live");
        // The live stream's row offers only group 14, with no group for downloading.
        assertEquals("14", menu(1, 0));
        choose(0, 12);
        // Progress above 0 is reachable while the slow response is held after its first 1000 of
        // 2000 bytes.
        waitFor(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(item("slow.wav").fileName, notification().extras.getString(Notification.EXTRA_TEXT));
        gate.countDown();
        // The saved cache file appearing marks the end of the download and its save.
        waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(DOWNLOADED, item("slow.wav").status);
        assertEquals(2000, copy("slow.wav").length());
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(base + "slow.wav"));
        assertNull(notification());
        // Once the copy exists the row adds group 19, which deletes it.
        assertEquals("14 19", menu(0, 0));
    }

    @Test
    public void playAndCachePlaysTheLocalCopy() throws Exception {
        start("song.wav");
        choose(0, 11);
        AudioService player = host.service(AudioService.class);
        waitFor(player::isPlaying);
        assertTrue(item("song.wav").pinned);
        assertEquals("song.wav", player.getNowPlayingText());
        // A pinned local copy is played, so the player reports that it is not streaming.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownload() throws Exception {
        start("slow.wav", "slow2.wav");
        choose(0, 12);
        choose(1, 12);
        // The first download runs with a partial file while the second waits as QUEUED.
        waitFor(() -> item("slow.wav").status == DOWNLOADING && copy("slow.wav").exists());
        assertEquals(QUEUED, item("slow2.wav").status);
        choose(1, 13);
        waitFor(() -> item("slow2.wav").status == CANCELLED);
        // The notification stays because slow.wav is still downloading.
        assertNotNull(notification());
        choose(0, 13);
        waitFor(() -> item("slow.wav").status == CANCELLED);
        // Cancelling the running download removes its partial file and, with nothing left, the
        // notification.
        assertFalse(copy("slow.wav").exists());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesTheCopyOrResetsAMissingOne() throws Exception {
        start("song.wav");
        choose(0, 12);
        waitFor(() -> item("song.wav").pinned);
        File copy = copy("song.wav");
        choose(0, 19);
        waitFor(() -> !item("song.wav").pinned);
        assertFalse(copy.exists());
        // The delete broadcast carries the removed copy's path in EXTRA_TO_PATH.
        assertEquals(copy.getPath(), heard(BROADCAST_DELETED, EXTRA_TO_PATH));
        choose(0, 12);
        waitFor(() -> item("song.wav").pinned);
        // Cleared here so any broadcast from the next delete would show up.
        heard.clear();
        assertTrue(copy.delete());
        choose(0, 19);
        // When the copy is already gone, deleting unpins the item and sets it to READY within
        // choose's host run, with no broadcast.
        assertFalse(item("song.wav").pinned);
        assertEquals(READY, item("song.wav").status);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void restartPauseAndStopTheCurrentTrack() throws Exception {
        start("song.wav");
        host.tapRow(0);
        AudioService player = host.service(AudioService.class);
        host.advance(1000);
        // The item's position is set to 1000, so the restart chosen next can be seen to reset both
        // the item and the player to 0.
        cache.setPosition(base + "song.wav", 1000);
        choose(0, 18);
        assertEquals(0, item("song.wav").position);
        assertEquals(0, player.getPosition());
        choose(0, 16);
        assertTrue(player.isPaused());
        choose(0, 15);
        assertTrue(player.isPlaying());
        choose(0, 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void failedDownloadsSetError() throws Exception {
        start("missing.wav", "page.wav", "song.wav");
        choose(0, 12);
        waitFor(() -> item("missing.wav").status == ERROR);
        // The 404 status appears in the error message; for the page it is the content type.
        assertTrue(heard(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE).contains("404"));
        choose(1, 12);
        waitFor(() -> item("page.wav").status == ERROR);
        assertTrue(heard(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE).contains("text/html"));
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the download fails at once, before any notification, and the
        // error broadcast names the URL in EXTRA_FILE.
        shadowOf(network).setActiveNetworkInfo(null);
        choose(2, 12);
        assertEquals(ERROR, item("song.wav").status);
        assertEquals(base + "song.wav", heard(BROADCAST_ERROR, EXTRA_FILE));
        assertNull(notification());
        shadowOf(network).setActiveNetworkInfo(connected);
        choose(2, 12);
        waitFor(() -> item("song.wav").pinned);
        // requests is sampled so the next call can be shown to fetch nothing for an item already
        // cached.
        int fetched = requests;
        cache.downloadItem(base + "song.wav");
        host.run();
        assertEquals(fetched, requests);
        // Instead of a download, the service answers with ALREADY_IN_CACHE and the copy's path.
        assertEquals(copy("song.wav").getPath(), heard(BROADCAST_ALREADY_IN_CACHE, EXTRA_TO_PATH));
        assertNull(notification());
    }

    /** Saves a cache file of downloaded entries, each with a copy of its name unless "gone...". */
    AudioCacheMap saveCache(String file, String... names) throws Exception {
        AudioCacheMap map = new AudioCacheMap(9, null);
        for (String name : names) {
            map.setDestName(base + name, name);
            map.setDownloaded(base + name, true);
            // Copies are empty files under files/audio_cache named after their entries.
            new File(app.getFilesDir(), "audio_cache").mkdirs();
            new File(app.getFilesDir(), "audio_cache/" + name).createNewFile();
        }
        // The gone.wav copy is removed after the loop, so an entry named gone.wav is left with no
        // file.
        new File(app.getFilesDir(), "audio_cache/gone.wav").delete();
        map.save(app, file);
        return map;
    }

    @Test
    public void cacheIsLoadedMergedOnceAndSavedAtTheEnd() throws Exception {
        saveCache("audio_cache.dat", "a.wav");
        saveCache("Audio104576_cache.dat", "b.wav");
        start("a.wav", "b.wav");
        // The Audio104576 cache file disappears once the app has taken its entries, and isNotFound
        // then reports it as absent.
        waitFor(() -> !app.getFileStreamPath("Audio104576_cache.dat").exists());
        assertTrue(isNotFound(app, "Audio104576_cache.dat"));
        // a change after a save has written, before its SAVED arrives, is still to be saved
        cache.saveCache("audio_cache.dat");
        // Runs the saver on the intent that saveCache started, so the save completes on the test
        // thread.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf((Application) app).getNextStartedService());
        Thread.sleep(2); // the stamps count milliseconds
        cache.setPosition(base + "a.wav", 500);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the file means the exists() check below can only pass through the save made on
        // destroy.
        app.getFileStreamPath("audio_cache.dat").delete();
        host.services.get(AudioCacheService.class).destroy();
        waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
        // The position set after the earlier save is in the final save, and so is the merged b.wav
        // entry.
        assertEquals(500, saved.getItem(base + "a.wav").position);
        assertTrue(saved.isCached(base + "b.wav"));
    }

    @Test
    public void aLoadEndingAfterASwitchLeavesItsFileLoadable() throws Exception {
        saveCache("audio_cache.dat", "a.wav");
        start("a.wav", "b.wav");
        // other.dat is registered with an empty map, so switching to it leaves no a.wav or b.wav
        // entries in view.
        AudioCacheService.registerCache("other.dat", new AudioCacheMap(9, null));
        cache.loadCache("audio_cache.dat");
        // Switching away while the load of audio_cache.dat is still pending means that load ends
        // after a switch.
        cache.selectCache("other.dat", false);
        host.run();
        cache.selectCache("audio_cache.dat", false);
        saveCache("audio_cache.dat", "a.wav", "b.wav");
        // The file now also lists b.wav, so b.wav becoming pinned proves that this later load
        // still read the file.
        app.startService(new Intent(ACTION_LOAD_CACHE, null, app, AudioCacheService.class).putExtra(EXTRA_FILENAME, "audio_cache.dat"));
        waitFor(() -> item("b.wav").pinned);
    }

    @Test
    public void aLateDownloadGoesIntoItsOwnCacheFile() throws Exception {
        start("slow.wav");
        choose(0, 12);
        waitFor(() -> item("slow.wav").status == DOWNLOADING);
        // The selected cache changes while the download is running.
        cache.selectCache("other.dat", false);
        gate.countDown();
        waitFor(() -> notification() == null);
        // The finished copy is recorded in audio_cache.dat, the file active when the download
        // began, while the item seen through other.dat stays unpinned.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(base + "slow.wav"));
        assertFalse(item("slow.wav").pinned);
    }

    @Test
    public void cacheSyncFollowsFilesAndPlayer() throws Exception {
        // gone.wav has an entry but no file; kept.wav is then unflagged but left as DOWNLOADED
        // with its file; played.wav is left as PLAYING.
        AudioCacheMap map = saveCache("audio_cache.dat", "gone.wav", "kept.wav", "played.wav");
        map.setDownloaded(base + "kept.wav", false);
        map.setStatus(base + "kept.wav", DOWNLOADED);
        map.setStatus(base + "played.wav", PLAYING);
        map.save(app, "audio_cache.dat");
        start("gone.wav", "kept.wav", "played.wav", "song.wav");
        waitFor(() -> cache.hasItem(base + "gone.wav"));
        host.tapRow(3);
        // Stopping and restarting the screen while song.wav plays gives the cache a chance to sync
        // with the files and the player.
        host.controller.pause().stop().restart().start().resume();
        waitFor(() -> item("song.wav").status == STREAMING);
        // Pinned follows the files: gone.wav loses it and kept.wav gains it, and the stale PLAYING
        // entry becomes STOPPED because another track plays.
        assertFalse(item("gone.wav").pinned);
        assertTrue(item("kept.wav").pinned);
        assertEquals(STOPPED, item("played.wav").status);
    }
}
