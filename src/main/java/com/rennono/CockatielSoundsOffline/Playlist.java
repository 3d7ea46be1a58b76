package com.rennono.CockatielSoundsOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list with its cursor and its shuffle and repeat modes. The screen and
 * AudioService each hold one; they are the same list when their ids match.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistCreation { AUTOMATIC }

    /**
     * MANUAL is the user's next; COMPLETION is the end of a track, where ONE_TRACK replays it.
     */
    public enum PlaylistTrigger { MANUAL, COMPLETION }

    private static Random random;

    String id;
    String name;
    /** Asset folder of the tracks: "a.wav" in folder "sounds" is the asset "sounds/a.wav". */
    String folder = "";
    List<AudioItem> items = new ArrayList<>();
    /** Item indices in shuffled play order, made from the seed in shuffle. */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    int currentIndex = -1;
    /** Seed of shuffleOrder. */
    long shuffle;
    /** Playback position in the current track, in milliseconds. */
    int position;
    /** How often ONE_TRACK has replayed the current track. */
    int repeat;

    Playlist() {
    }

    /**
     * The playlist that a loaded store holds.
     */
    Playlist(PlaylistStore store, Context context) {
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
        shuffle = loaded.shuffle;
        position = loaded.position;
        repeat = loaded.repeat;
        orderFromSeed();
    }

    /**
     * A playlist is refreshed from the track arrays and kept in the app's files folder, so it can
     * be expanded wherever that folder exists.
     */
    static boolean isExpandable(Context context) {
        return context != null && context.getFilesDir() != null;
    }

    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moving to another track starts it from its beginning.
     */
    void setCurrentIndex(int index) {
        if (index != currentIndex) {
            position = 0;
            repeat = 0;
        }
        currentIndex = index;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new shuffle order from a new seed.
     */
    void shuffle() {
        ensureInitialized();
        shuffle = random.nextLong();
        orderFromSeed();
    }

    private void orderFromSeed() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, new Random(shuffle));
    }

    /**
     * The item index at a place in play order: the shuffle order while shuffling.
     */
    private int indexAt(int place) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
        return shuffled ? shuffleOrder.get(place) : place;
    }

    private int placeOf(int index) {
        for (int place = 0; place < size(); place++) {
            if (indexAt(place) == index) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; after the last
     * track ALL_TRACKS wraps to the first, the other modes stay and return false.
     */
    boolean next(PlaylistTrigger trigger) {
        if (size() == 0) {
            return false;
        }
        if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            repeat++;
            position = 0;
            return true;
        }
        int place = placeOf(currentIndex) + 1;
        if (place >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        setCurrentIndex(indexAt(place));
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
     * last, the other modes stay and return false.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        int place = isValidIndex(currentIndex) ? placeOf(currentIndex) - 1 : 0;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = size() - 1;
        }
        setCurrentIndex(indexAt(place));
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, with the time it was written.
     */
    static class PlaylistStore {
        enum StoreState { PENDING, RUNNING, CANCELLED, FAILED }

        volatile StoreState state = StoreState.PENDING;
        long creationTime;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist. A cancel during the read leaves the store CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                creationTime = json.getLong("creationTime");
                p.id = json.getString("id");
                p.name = json.getString("name");
                p.folder = json.getString("folder");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.shuffle = json.getLong("shuffle");
                p.position = json.getInt("position");
                p.repeat = json.getInt("repeat");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.getString("title"),
                            o.getString("description"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = o.optString("album");
                    item.artist = o.optString("artist");
                    item.year = o.optString("year");
                    p.items.add(item);
                }
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                creationTime = System.currentTimeMillis();
                json.put("creationTime", creationTime);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffle", playlist.shuffle);
                json.put("position", playlist.position);
                json.put("repeat", playlist.repeat);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("trackType", item.trackType.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException | IOException e) {
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and track type
     * names. The folder is the first part of the name ("Audio104576/playlist_0" keeps its assets in
     * "Audio104576").
     */
    static class PlaylistExpander {
        enum ExpanderState { READY, PENDING, RUNNING }

        volatile ExpanderState state = ExpanderState.PENDING;
        String id;
        String name;
        String className;
        PlaylistCreation creation;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        long shuffle;
        int position;
        int repeat;
        private String packageName = "";
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The built playlist's id is the app's package name with the playlist name.
         */
        PlaylistExpander(Context context) {
            packageName = context.getPackageName();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.valueOf(i < types.length ? types[i] : AudioItem.TrackType.ASSET.name())));
            }
            state = ExpanderState.READY;
            return this;
        }

        /**
         * A shuffled playlist keeps the given seed, so it plays in the same order as the one it
         * was expanded from; without a seed it shuffles afresh.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : packageName + "/" + name;
            playlist.name = name;
            int slash = name != null ? name.indexOf('/') : -1;
            playlist.folder = slash > 0 ? name.substring(0, slash) : "";
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.position = position;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            if (shuffle == 0 && shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.orderFromSeed();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
