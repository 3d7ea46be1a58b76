/*
 * Robolectric tests of the track-info flow: each fills the screen's playlist, picks the menu entry
 * through onContextItemSelected, runs the host until the info dialog shows, and reads every
 * section's text and visibility. Asset tags come from ShadowMediaMetadataRetriever, and
 * live-stream statistics come from a local HttpServer that serves /7.html. The server thread and
 * the test thread share page, answer and probes, so those fields are volatile or atomic. Helpers
 * that wait for the playlist or the dialog expect host.start to have been called first.
 */
package com.rennono.CockatielSoundsOffline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info (context menu group 6): the progress dialog 3, then the info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    private final AppHost host = new AppHost();
    /**
     * This counts requests to /7.html. It goes up before the handler waits, so a test can see that
     * a probe arrived even while the answer is held.
     */
    private final AtomicInteger probes = new AtomicInteger();
    /**
     * With a count of 0 the handler answers at once; a test swaps in a count of 1 to hold the
     * answer until it counts down.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private HttpServer server;
    /** What the status server answers to /7.html; null: 404. */
    private volatile String page;

    @After
    public void stopServer() {
        // Releasing the latch first lets a held handler finish, so stop(0) does not leave a server
        // thread blocked.
        answer.countDown();
        if (server != null) server.stop(0);
    }

    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the returned base URL carries the chosen
        // one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            probes.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interruption is wrapped in one.
                throw new java.io.IOException(e);
            }
            byte[] body = (page != null ? page : "Not Found").getBytes("UTF-8");
            // A null page gives 404 with a "Not Found" body, and anything else gives 200 with the
            // page. The body length is sent up front.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The tags every asset has from now on: key, value, key, value... */
    private static void tags(Object... tags) {
        // The reset drops the tags of any earlier call, so each call replaces the tag set instead
        // of adding to it.
        ShadowMediaMetadataRetriever.reset();
        // Every file descriptor maps to the one data source "asset", so all assets that can be
        // opened share the same tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (int i = 0; i < tags.length; i += 2) {
            // Arguments go in pairs: an Integer key at each even index, then its String value.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), (Integer) tags[i], (String) tags[i + 1]);
        }
    }

    /** The screen's playlist, once the playlist manager has handed it. */
    private Playlist playlist() {
        // The screen's private playlist field is read by reflection; the host is run until it is
        // set.
        await(() -> ReflectionHelpers.getField(host.screen(), "playlist") != null);
        return ReflectionHelpers.getField(host.screen(), "playlist");
    }

    private int add(String url, String title, String description, AudioItem.TrackType type) {
        playlist().items.add(new AudioItem(url, title, description, type));
        // The new item is last, so its index is the position the tests pass to trackInfo.
        return playlist().size() - 1;
    }

    private int addStream(String url) {
        return add(url, "Bird Radio", "Chirps all day.", AudioItem.TrackType.LIVE_STREAM);
    }

    /** Picks "Track info" on a row, as the row's context menu does. */
    private void trackInfo(int position) {
        // The playlist must exist before the pick, so that the position names a real item.
        playlist();
        // The row position goes in as the menu item's id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(host.screen().onContextItemSelected(item));
    }

    private void await(BooleanSupplier done) {
        // The host runs at least once and then until the condition holds or ten seconds pass; the
        // final assert fails the test on timeout.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            host.run();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the info dialog, the only one showing, and returns it. */
    private Dialog infoDialog() {
        await(() -> host.screen().showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        // distinct counts a dialog that was shown twice only once, so exactly one visible dialog
        // means the progress dialog is gone.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing).count());
        return ShadowDialog.getLatestDialog();
    }

    private static int id(String name) {
        return ReflectionHelpers.getStaticField(R.id.class, name);
    }

    /** The title and each section's text, null where hidden with its heading and line. */
    private static String[] texts(Dialog dialog) {
        String[] names = { "title", "artist", "album", "year", "shoutcast", "description" };
        String[] texts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            TextView text = dialog.findViewById(id(names[i] + "_text"));
            // The title has no heading or line. Every other section's heading and line must share
            // its text's visibility.
            for (String part : i > 0 ? new String[] { "_heading", "_line" } : new String[0]) {
                assertEquals(text.getVisibility(), dialog.findViewById(id(names[i] + part)).getVisibility());
            }
            texts[i] = text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
        }
        return texts;
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptySections() {
        tags(METADATA_KEY_TITLE, "Wolf Whistle", METADATA_KEY_ARTIST, "Pico", METADATA_KEY_YEAR, "2001");
        host.start();
        trackInfo(0);
        Dialog dialog = infoDialog();
        // The title, artist and year come from the tags; album has no tag and is hidden; the
        // SHOUTcast section is hidden for an asset; the description is the item's own.
        assertArrayEquals(new String[] { "Wolf Whistle", "Pico", null, "2001", null, "A rising wolf whistle." }, texts(dialog));
        dialog.cancel();
        // no title tag: the item's own title; no year tag: the date's year
        tags(METADATA_KEY_ALBUM, "Flock", METADATA_KEY_DATE, "20190304T101500");
        // The tags are swapped while the screen runs, and row 1 shows the new ones, so they are
        // read on each pick.
        trackInfo(1);
        assertArrayEquals(new String[] { "Cockatiel Chirp", null, "Flock", "2019", null, "Short happy chirps." }, texts(infoDialog()));
    }

    @Test
    public void rotationWhileFetchingAnAssetGoesOn() {
        tags(METADATA_KEY_TITLE, "Wolf Whistle");
        host.start();
        trackInfo(0);
        // Recreating the screen mid-fetch must still lead to the info dialog with the fetched
        // title.
        host.controller.recreate();
        assertEquals("Wolf Whistle", texts(infoDialog())[0]);
    }

    @Test
    public void liveStreamShowsSongTitleAndStatistics() throws Exception {
        // The fields are 12 current, 1 online, 40 peak, 100 maximum, 9 unique, 128 kbps, and a
        // song title that contains a comma.
        page = "<html><body>12,1,40,100,9,128,Cockatiel FM, live</body></html>";
        String url = startServer() + "/stream";
        host.start();
        trackInfo(addStream(url));
        String nl = System.lineSeparator();
        // The title section is the item title, a blank line, then the song title. Artist, album
        // and year are hidden for a stream.
        assertArrayEquals(new String[] { "Bird Radio" + nl + nl + "Cockatiel FM, live", null, null, null,
                String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"), "Chirps all day." }, texts(infoDialog()));
    }

    @Test
    public void failedProbeShowsTheItemAndIsNotRepeated() throws Exception {
        String base = startServer();
        // Closing the socket leaves a port with nothing listening, so the first URL fails to
        // connect and sends no request.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        host.start();
        String[] own = { "Bird Radio", null, null, null, null, "Chirps all day." };
        // no answer, an error page, a body that isn't the status line
        String[] urls = { "http://127.0.0.1:" + closed.getLocalPort() + "/live", base + "/error", base + "/noise" };
        // Each page is paired with the URL at the same index; null makes the server answer 404.
        String[] pages = { null, null, "ICY 200 OK" };
        for (int i = 0; i < urls.length; i++) {
            page = pages[i];
            trackInfo(addStream(urls[i]));
            Dialog dialog = infoDialog();
            assertArrayEquals(own, texts(dialog));
            dialog.cancel();
            // lastBadHtml holds the URL of the most recent stream whose probe failed.
            assertEquals(urls[i], host.screen().lastBadHtml);
        }
        // The closed port adds no probe, while "/error" (404) and "/noise" (200, but no status
        // line) each add one: 0 + 1 + 1 = 2.
        assertEquals(2, probes.get());
        // the last bad stream again, after a rotation: shown without a probe
        host.controller.recreate();
        trackInfo(addStream(urls[2]));
        assertArrayEquals(own, texts(infoDialog()));
        // The count stays at 2, so the remembered bad URL survives recreation.
        assertEquals(2, probes.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemsOwnTexts() {
        tags(METADATA_KEY_ARTIST, "Pico");
        host.start();
        trackInfo(0);
        infoDialog().cancel();
        // missing.wav cannot be opened, so the artist tag "Pico" is not applied and only the
        // item's own title and description show.
        trackInfo(add("missing.wav", "Lost Song", "Nowhere to be found.", AudioItem.TrackType.ASSET));
        assertArrayEquals(new String[] { "Lost Song", null, null, null, null, "Nowhere to be found." }, texts(infoDialog()));
    }

    @Test
    public void cancelStopsTheFetchAndRotationKeepsTheInfo() throws Exception {
        answer = new CountDownLatch(1);
        page = "<html><body>1,1,1,10,1,64,Song</body></html>";
        String url = startServer() + "/stream";
        host.start();
        trackInfo(addStream(url));
        // The task is captured before the cancel, so the test can wait for it to finish
        // afterwards.
        LoaderTask<?, ?> task = host.screen().pendingTask;
        // Waiting for the request to arrive makes the cancel happen mid-fetch.
        await(() -> probes.get() == 1);
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        // The answer is released only after the cancel, so the finished task must show no dialog.
        answer.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(host.screen().showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Eighty lines make the description taller than the scroll view, so scrolling to 120 takes
        // effect.
        String description = String.join("\n", Collections.nCopies(80, "Chirp."));
        trackInfo(add("cockatiel_call.wav", "Long Call", description, AudioItem.TrackType.ASSET));
        Dialog dialog = infoDialog();
        dialog.findViewById(R.id.scrollview).scrollTo(0, 120);
        String[] shown = texts(dialog);
        host.controller.recreate();
        dialog = infoDialog();
        assertArrayEquals(shown, texts(dialog));
        // Recreating the screen keeps both the texts and the scroll offset of 120.
        assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
    }
}
