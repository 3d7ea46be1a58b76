package com.rennono.CockatielSoundsOffline;

import android.content.Context;

import com.rennono.CockatielSoundsOffline.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by track URL, their copies kept in one directory. It holds at most capacity
 * entries: one more drops the least recently used entry and deletes its file, and deleteListener
 * is told the result. The methods are synchronized, so a loader or saver thread can share a map
 * with the service. Listeners are called on the thread that made the change.
 */
public class AudioCacheMap {

    /** A placeholder with no room: whatever is set on it is dropped at once. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache directory, set by AudioCacheService.onCreate, as a map has no Context. */
    static volatile String directory = "";

    private static final int FILE_VERSION = 1;

    interface CacheDeleteListener {
        void onItemDeleted(String item, String path, boolean success);
    }

    volatile AudioCacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final int capacity;
    // In access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Whether the URL's copy is downloaded (its entry is pinned).
     */
    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    /**
     * The URL's live entry, never null: a new empty item, in no map, when the URL has none.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItemStatus getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Creates the entry if needed; statusListener is told when the status changes.
     */
    synchronized void setStatus(String url, CacheItemStatus status) {
        CacheItem item = entry(url);
        if (item.status != status) {
            item.status = status;
            changed(url, item);
        }
    }

    /**
     * Sets the downloaded (pinned) flag. A change is told to statusListener with the entry's
     * status, so it counts as a change to save.
     */
    synchronized void setDownloaded(String url, boolean downloaded) {
        CacheItem item = entry(url);
        if (item.pinned != downloaded) {
            item.pinned = downloaded;
            changed(url, item);
        }
    }

    synchronized void setSize(String url, int size) {
        entry(url).size = size;
    }

    synchronized void setSizeAndStatus(String url, int size, CacheItemStatus status) {
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Stores the track's playback position in milliseconds; a change is told to statusListener.
     */
    synchronized void setPosition(String url, int position) {
        CacheItem item = entry(url);
        if (item.position != position) {
            item.position = position;
            changed(url, item);
        }
    }

    /**
     * Full path of the URL's copy in the cache directory, or "" when it has no file name.
     */
    synchronized String getPath(String url) {
        String name = getName(url);
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    /**
     * The file name of the URL's copy, or "" when it has none.
     */
    synchronized String getName(String url) {
        return getItem(url).fileName;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A file name for the URL: a UUID made from the URL, so each URL always gets the same name and
     * no other URL gets it, plus the extension of the URL's last path segment when it has one of
     * up to five letters or digits (".wav").
     */
    String createDestName(String url) {
        String path = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", "").replaceFirst("[?#].*", "");
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? last.substring(dot) : "";
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    synchronized void setDestName(String url, String destName) {
        entry(url).fileName = destName != null ? destName : "";
    }

    /**
     * Adds other's entries to this map. When both hold a URL, the downloaded (pinned) entry wins;
     * when both or neither are downloaded, other's entry wins, being the newer one where
     * AudioCacheService merges. Entries are shared, not copied, as other is dropped afterwards.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.pinned || entry.getValue().pinned) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries to the app's file fileName (a version, the count, then each URL with
     * status, flag, file name, size and position), through a temporary file so a reader never
     * sees half of it.
     */
    void save(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeInt(item.position);
            }
        }
        // One cache file is written at a time, so a saver and an updater never mix their writes.
        synchronized (AudioCacheMap.class) {
            File temp = context.getFileStreamPath(fileName + ".tmp");
            try (FileOutputStream file = new FileOutputStream(temp)) {
                bytes.writeTo(file);
            }
            if (!temp.renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to write " + fileName);
            }
        }
    }

    /**
     * Reads a map written by save, with no listeners. Throws FileNotFoundException when the file
     * is absent and IOException when it can't be read.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        synchronized (AudioCacheMap.class) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file format: " + fileName);
                }
                for (int count = in.readInt(); count > 0; count--) {
                    String url = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.status = CacheItemStatus.valueOf(in.readUTF());
                    item.pinned = in.readBoolean();
                    item.fileName = in.readUTF();
                    item.size = in.readInt();
                    item.position = in.readInt();
                    map.items.put(url, item);
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown status in " + fileName, e);
            }
        }
        return map;
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : put(url, new CacheItem());
    }

    /**
     * Beyond capacity the least recently used entry is dropped, and its file deleted.
     */
    private CacheItem put(String url, CacheItem item) {
        items.put(url, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            File file = new File(directory, dropped.getValue().fileName);
            if (dropped.getValue().fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onItemDeleted(dropped.getKey(), file.getPath(), success);
                }
            }
        }
        return item;
    }

    private void changed(String url, CacheItem item) {
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, item.status);
        }
    }
}
