/*
 * Runs an Android service that owns a map of cached audio items and starts downloads through a
 * separate downloader service, while separate loader, saver and updater services read and write
 * the map files, all coordinated through in-process local broadcasts. Callers reach it through the
 * AudioCacheApi methods or through start intents handled in onStartCommand, and each request works
 * on currentCache, the map registered in a static registry under currentFileName. Starting a
 * download raises a foreground notification and counts it in activeDownloads. Tracked downloads
 * that finish, are cancelled or fail are reported back to the inner receivers, which lower the
 * count; at zero they save the map if it changed and leave the foreground. Status changes on the
 * map come back through a listener that stamps lastChangeTime and rebroadcasts them, and a save
 * only counts once the saver confirms it. savingFileName and loadingFileName stop a second saver
 * or loader from starting for a name already in progress.
 */
package com.rennono.CockatielSoundsOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rennono.CockatielSoundsOffline.AudioCacheMap.CacheDeleteListener;
import com.rennono.CockatielSoundsOffline.CacheItem.CacheItemStatus;
import com.rennono.CockatielSoundsOffline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the API by delegating to currentCache. The public getters return a neutral default
 * (empty string, false or CacheItem.empty()) while currentCache is null, which it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM match a branch there but
     * lead to no work.
     */
    public static final String ACTION_START = "com.example.CockatielSoundsOffline.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.example.CockatielSoundsOffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.example.CockatielSoundsOffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.CockatielSoundsOffline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.example.CockatielSoundsOffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.CockatielSoundsOffline.AudioCache.action.DELETE";

    /**
     * Extra keys shared by the start intents, the intents sent to the downloader and the
     * broadcasts this service sends and receives.
     */
    public static final String EXTRA_FILENAME = "com.example.CockatielSoundsOffline.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.CockatielSoundsOffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.example.CockatielSoundsOffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.CockatielSoundsOffline.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.CockatielSoundsOffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.example.CockatielSoundsOffline.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.example.CockatielSoundsOffline.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.example.CockatielSoundsOffline.extra.STATUS";
    public static final String EXTRA_AUTOPLAY = "com.example.CockatielSoundsOffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.CockatielSoundsOffline.extra.AUTOPLAY_INTENT";

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager. Each one carries
     * CATEGORY_DEFAULT, so a receiver's filter must list that category to match it.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.example.CockatielSoundsOffline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = "com.example.CockatielSoundsOffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.example.CockatielSoundsOffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.example.CockatielSoundsOffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.example.CockatielSoundsOffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_SAVED = "com.example.CockatielSoundsOffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.example.CockatielSoundsOffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.example.CockatielSoundsOffline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.CockatielSoundsOffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String PREFS_CACHE_FILES = "AudioCacheService";
    /**
     * Prefix of each not-found key: a map file named songs.map is flagged under PREFIX_NOT_FOUND
     * followed by songs.map.
     */
    private static final String PREFIX_NOT_FOUND = "notfound_";

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    public static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Registry of maps by file name, static so it outlives any one service instance. It stays null
     * until the first registerCache call with a non-empty name and is a ConcurrentHashMap after
     * that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the map file that currentCache belongs to; empty until selectCache runs. Downloads
     * are tagged with it, and FileDownloaderReceiver compares each broadcast's tag against it.
     */
    String currentFileName = "";

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Set on every status change and after a load or merge; hasUnsavedChanges is true while it is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a confirmed save, to savingStartTime; because it starts at 0, any change at
     * all counts as unsaved.
     */
    private long lastSaveTime = 0;
    /**
     * Time the most recent saver was started; the saver receiver copies it into lastSaveTime on
     * success.
     */
    private long savingStartTime;

    /**
     * All four receivers are registered in onCreate and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name whose save is in flight, or empty. startSaving skips a second start for the same name,
     * and the saver receiver ignores results for any other name. Only one name is held at a time,
     * so after a save starts for a second name, only that second save's results are acted on.
     */
    private String savingFileName;
    /**
     * Plays the same role for the loader: set by loadCache and cleared when its result arrives.
     */
    private String loadingFileName;
    /**
     * A load to run once the in-flight save ends; each saver outcome starts it and resets it to
     * empty.
     */
    private String pendingLoadName = "";

    /**
     * Keys of downloads in flight. The set is created lazily in trackDownload and set back to null
     * whenever a removal empties it, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of showForegroundNotification calls not yet matched by a finished download. The
     * receivers clamp it at zero, and reaching zero saves if needed and leaves the foreground.
     */
    private int activeDownloads = 0;

    /**
     * Passed to every map this service creates or selects. It turns the map's per-item delete
     * results into a DELETED broadcast, or into an ERROR broadcast whose message holds the path.
     */
    private CacheDeleteListener deleteListener = new CacheDeleteListener() {
        @Override
        public void onItemDeleted(String item, String path, boolean success) {
            if (success) {
                broadcastDeleted(item, path);
            }
            else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starting map, with no name. onCreate keeps it unless it is null or AudioCacheMap.EMPTY, and
     * attaches statusCallback to it there.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Optional second listener, told of each status change after the broadcast when it is set.
     */
    private AudioCacheStatusListener statusListener;
    /**
     * Attached as the statusListener of each map made current. Every status change on the current
     * map therefore both marks the map unsaved and becomes a STATUS_CHANGE broadcast carrying the
     * status name and the item key.
     */
    private AudioCacheStatusListener statusCallback = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener!=null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call counts one more download and posts the shared builder's notification as the
     * foreground notification. Repeated calls reuse the same id, so the visible notification is
     * replaced, not stacked.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Null or empty names are ignored. A null cache removes the name's entry instead of storing
     * it, since ConcurrentHashMap does not accept null values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length()<=0) {
            return;
        }
        if (cacheMaps==null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null)
                cacheMaps.put(fileName, cache);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Reports the flag markNotFound wrote for this name; an empty name, or a name never flagged,
     * gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREFS_CACHE_FILES, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREFIX_NOT_FOUND + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Starts the saver service for one name unless a save for that same name is still in flight;
     * null or empty names and a null map are ignored.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName)) {
                // a saver has already been started for this file
                return;
            }
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the name, so the map is registered under it first,
            // where findCache can reach it.
            registerCache(fileName, cache);
            saveCacheIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // Taken before the service is started, so a confirmed save records the moment its work
            // began.
            savingStartTime = System.currentTimeMillis();
            // startForegroundService lets the saver start while the app is in the background; on
            // Android O and later a service started this way is expected to call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName!=null && fileName.length()>0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Sets the name's not-found flag to true. apply writes it in the background, but later reads
     * in this process already see the new value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName!=null && fileName.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREFS_CACHE_FILES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(PREFIX_NOT_FOUND + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Saves currentCache under currentFileName only when a change came after the last confirmed
     * save; with an empty currentFileName, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Sent by download when a file already on disk satisfies the request, instead of downloading
     * it again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when the latest change is newer than the latest confirmed save. For example, a change
     * at 5000 ms after a save that started at 4000 ms counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification builder once, on the channel id created in onCreate, and reuses it.
     * download and the progress handler set content text and progress on this same object, so a
     * value set by one call remains until another call replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds the key to the pending set, creating the set first when it was null; adding a key
     * already there changes nothing.
     */
    private void trackDownload(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Always saves currentCache, under whatever name is given; an empty name leaves startSaving
     * nothing to do.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * These setters forward to currentCache and do nothing while it is null.
     */
    public final void setItemSize(String item, int size) {
        if (currentCache!=null) {
            currentCache.setSize(item, size);
        }
    }

    public final void setItemStatusWithSize(String item, int size, CacheItemStatus status) {
        if (currentCache!=null) {
            currentCache.setSizeAndStatus(item, size, status);
        }
    }

    public final void setItemStatus(String item, CacheItemStatus status) {
        if (currentCache!=null) {
            currentCache.setStatus(item, status);
        }
    }

    /**
     * Tells clients that a download finished and where the file now lies.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under fileName current. When none is registered, a fresh empty map
     * is registered and the loader is started. The loader's LOADED broadcast later calls this
     * again with mergeCurrent true; whatever map is then registered under the name becomes
     * current, and if it is a different object the previous current map is merged into it first.
     */
    final void selectCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            // The new map gets deleteListener through its constructor and statusCallback here, so
            // it reports to this service like any selected map.
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusCallback;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        }
        else {
            // Listeners are attached again on reuse because onDestroy clears them on the map it
            // leaves behind, while the static registry keeps that map.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches; the loader receiver only merges and broadcasts LOADED for a name
        // equal to this one.
        currentFileName = fileName;
    }

    /**
     * Returns true when the key is already downloading, when its cached file exists and overwrite
     * is false, or when a new download was started. Returns false for a null or empty key, when
     * there is no current map, or when there is no connection; the offline case also marks the
     * item ERROR and broadcasts an error. For example, a second call for a URL still in
     * pendingUrls returns true at once and starts nothing.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache!=null && fromUri!=null && fromUri.length()>0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String destName = currentCache.getPath(fromUri);
                if (new File(destName).exists()) {
                    // do not overwrite an existing file and assume it has already downloaded
                    currentCache.setStatus(fromUri, CacheItemStatus.READY);
                    // it is already downloaded
                    broadcastAlreadyInCache(fromUri, destName);
                    return true;
                }
            }
            // Checked only after the cache shortcut, so a file already on disk is served even when
            // offline.
            if (ConnectivityChecker.isConnected()) {
                // show a foreground notification while downloading
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("")
                        .build();
                // The download is counted and shown before the downloader starts, so each later
                // completion broadcast has a notification to retire.
                showForegroundNotification(notification);
                // QUEUED goes through statusCallback, which marks the map unsaved and broadcasts
                // the status.
                currentCache.setStatus(fromUri, CacheItemStatus.QUEUED);
                File destFile = new File(currentCache.getDirectory());
                // Creates the cache directory on first use; an existing directory is left as it
                // is, and the result is not checked.
                destFile.mkdirs();
                // The destination name is stored on the item before getPath is read, so the path
                // sent to the downloader uses this new name.
                String destName = currentCache.createDestName(fromUri);
                currentCache.setDestName(fromUri, destName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
                downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current map's name. FileDownloaderReceiver later
                // treats broadcasts with this tag as belonging to the current map, even if the
                // item is no longer in it.
                downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always sent false here; the overwrite argument only governs
                // the already-cached shortcut above.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // Alongside the audio Accept header, text/html is placed in the unacceptable-types
                // extra.
                ArrayList<String> notAudio = new ArrayList<>();
                notAudio.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.CockatielSoundsOffline.extra.UNACCEPTABLE_MIME_TYPES", notAudio);
                startService(downloadIntent);
                // Tracked after the start, so later calls for the same key return early through
                // isPending until a completion broadcast removes it.
                trackDownload(fromUri);
                return true;
            }
            currentCache.setStatus(fromUri, CacheItemStatus.ERROR);
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_download_no_connection, fromUri));
        }
        return false;
    }

    /**
     * Returns an empty string while there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache!=null) {
            return currentCache.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * Starts the loader for a name unless one is already loading it; null or empty names are
     * ignored. Starting the load also clears pendingLoadName when it named the same file.
     */
    final void loadCache(String fileName) {
        if (fileName!=null && fileName.length()>0) {
            if (fileName.equals(loadingFileName)) {
                // a loader has already been started for this file
                return;
            }
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loadCacheIntent);
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Sent both for deletes this service runs itself and for deletes the map reports through
     * deleteListener.
     */
    final void broadcastDeleted(String item, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, item);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String item, boolean flag) {
        if (currentCache!=null) {
            currentCache.setDownloaded(item, flag);
        }
    }

    /**
     * Error broadcast with an empty item and no message, used when a save or load fails or a
     * download fails without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast naming the item and carrying a readable message.
     */
    final void broadcastErrorMessage(String item, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, item);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String item) {
        if (pendingUrls==null || item==null) {
            return false;
        }
        else {
            return pendingUrls.contains(item);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the item is cached in the current map, even when its path is empty and
     * nothing is done. Returns false when offline, for a null or empty name, with no map, or when
     * the item is not cached. An existing file is deleted on a background task, and the map is
     * updated only when that task reports success.
     */
    public final boolean deleteItem(final String fileName) {
        if (currentCache!=null && fileName!=null && fileName.length()>0) {
            if (ConnectivityChecker.isConnected()) {
                if (currentCache.isCached(fileName)) {
                    final String filePath = currentCache.getPath(fileName);
                    if (filePath != null && filePath.length() > 0) {
                        File currentFile = new File(filePath);
                        if (currentFile.exists()) {
                            // The callback reads the currentCache field when it runs, not the map
                            // that was current when the delete began.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // Clears the downloaded flag but keeps the item, set back
                                        // to READY so it can be downloaded again.
                                        currentCache.setDownloaded(fileName, false);
                                        currentCache.setStatus(fileName, CacheItemStatus.READY);
                                        broadcastDeleted(fileName, filePath);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                        } else {
                            // The file is already gone, so only the map is reset, without a
                            // DELETED broadcast.
                            currentCache.setDownloaded(fileName, false);
                            currentCache.setStatus(fileName, CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Without a current map the result is CacheItem.empty(); otherwise the map answers for the
     * name.
     */
    public final CacheItem getItem(String fileName) {
        if (currentCache!=null) {
            return currentCache.getItem(fileName);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String fileName) {
        if (currentCache!=null) {
            return currentCache.contains(fileName);
        }
        else {
            return false;
        }
    }

    public final boolean isItemCached(String fileName) {
        if (currentCache!=null) {
            return currentCache.isCached(fileName);
        }
        else {
            return false;
        }
    }

    /**
     * The same map path that download sends to the downloader as the destination.
     */
    public final String getItemPath(String fileName) {
        if (currentCache!=null) {
            return currentCache.getPath(fileName);
        }
        else {
            return "";
        }
    }

    public final String getItemName(String fileName) {
        if (currentCache!=null) {
            return currentCache.getName(fileName);
        }
        else {
            return "";
        }
    }

    /**
     * The full path of a cache file name (CacheItem.fileName) in the cache directory.
     */
    public final String getFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Stores the track's playback position in the current map. A null URL is ignored.
     */
    public final void setPosition(String url, int position) {
        if (currentCache!=null && url!=null) {
            currentCache.setPosition(url, position);
        }
    }

    /**
     * Sent when a load or a merge completes for the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load reports cancellation; download cancellations send no broadcast of
     * their own.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first, since every broadcast helper and the receiver registrations below use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps and ConnectivityChecker have no Context, so they get what they need from here.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) AudioCacheService.this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id must match the one
        // getNotificationBuilder uses. Low importance plays no sound, and secret visibility keeps
        // the notification off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    notificationName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or EMPTY map, so the listener assignment below has a real map to
        // attach to.
        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = statusCallback;
        // Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent
        // within this app process reach it. Every filter lists CATEGORY_DEFAULT, so a broadcast
        // carrying that category still matches.
        if (downloaderReceiver==null) {
            IntentFilter downloadFilter = new IntentFilter("com.example.CockatielSoundsOffline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.example.CockatielSoundsOffline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.example.CockatielSoundsOffline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.example.CockatielSoundsOffline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.example.CockatielSoundsOffline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("com.example.CockatielSoundsOffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset to empty alongside registration; an empty name never matches a non-empty
                // one in the saver checks.
                savingFileName = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed before the final save, so that save's result is no longer received
     * here and does not advance lastSaveTime.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // May start the saver one last time for the current map.
        saveIfChanged();
        if (currentCache!=null) {
            // The map stays in the static registry, so its listeners are cleared to stop it
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * These two callbacks only defer to the base class.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless a new start intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing name falls back to the current map's name; when both are empty,
            // saveCache gets an empty or null name and startSaving does nothing.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length()==0) {
                if (currentFileName !=null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without the only-if-changed flag, the save runs unconditionally.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                    || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same fallback as saving; loadCache ignores a name that is still null or
            // empty.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length()==0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing extras default to no overwrite, no autoplay and no autoplay intent; a
            // missing URI makes download return false.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overWrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // The key to delete travels in the from-URI extra.
            String toUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(toUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles the saver's three outcomes, but only for the name in savingFileName; each outcome
     * clears it and then starts any deferred load in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.CockatielSoundsOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName!=null && fileName.equals(savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, to the time it started, so
                    // changes made while it ran stay unsaved.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // loadCache already clears pendingLoadName when it starts that name. The
                        // reset after it also covers a call that was skipped because the same name
                        // was still loading.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName!=null && fileName.equals(savingFileName)) {
                    // Cancellation ends the save without moving lastSaveTime, so the map stays
                    // unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName!=null && fileName.equals(savingFileName)) {
                    // Failure also leaves the map unsaved, and clients get a generic error with no
                    // item.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes, chosen by the merge-and-delete extra. In plain mode, a
     * LOADED result only takes effect for the current map's name. In merge mode, merge is called
     * on the loaded map with the current map as argument; the loaded file is then deleted and
     * flagged as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName!=null && fileName.length()>0) {
                    boolean deleteFileAfter = intent.getBooleanExtra("com.example.CockatielSoundsOffline.extra.MERGE_AND_DELETE", false);
                    if (!deleteFileAfter) {
                        // A load for a name that is no longer current is dropped here, though
                        // loadingFileName is still cleared below.
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // Marks the loaded and merged result as unsaved, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                    else {
                        boolean success = false;
                        // Runs only for a name other than the current one whose map is in the
                        // registry; otherwise no LOADED broadcast follows.
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = findCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusCallback;
                                    // The map loaded under the other name takes in the current map
                                    // and then becomes current itself.
                                    if (cache != currentCache) {
                                        if (currentCache!=null) {
                                            cache.merge(currentCache);
                                        }
                                    }
                                    currentCache = cache;
                                    // The merged map is registered under the current map's name,
                                    // replacing the old entry, while the loaded name's entry is
                                    // removed below.
                                    registerCache(currentFileName , currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File deleteCacheFile = getFileStreamPath(fileName);
                                final String filePath = deleteCacheFile.getAbsolutePath();
                                if (deleteCacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // the result of deleting the merged cache file is ignored
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }

                                // Flags the name, so isNotFound reports true for it from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName!=null && fileName.length()>0 && cacheMaps!=null) {
                                    cacheMaps.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the name being loaded is passed on to clients.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName!=null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged as not found, with no error. In
                // plain mode an error is broadcast when the name is the one loading.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteFileAfter = intent.getBooleanExtra("com.example.CockatielSoundsOffline.extra.MERGE_AND_DELETE", false);
                if (deleteFileAfter) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName!=null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are ignored; in plain mode they are broadcast only for the
                // name loading.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteFileAfter = intent.getBooleanExtra("com.example.CockatielSoundsOffline.extra.MERGE_AND_DELETE", false);
                if (!deleteFileAfter && fileName!=null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which this service starts for downloads tagged
     * with another map's name. A SAVED result fires the autoplay intent when requested and
     * broadcasts DOWNLOADED. For a key this service tracked, every outcome also removes it from
     * pendingUrls and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled pending intent is skipped silently.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Only tracked keys count against activeDownloads; an untracked key just gets
                    // its DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count is clamped at zero because a key can be tracked through a
                        // DOWNLOADING broadcast without a matching showForegroundNotification. At
                        // zero the map is saved if it changed, and stopForeground(true) removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast; it only releases a tracked key
                // and its count.
                String key = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.KEY");
                if (key!=null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls!=null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.KEY");
                if (key!=null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls!=null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. acceptDownload is true when a broadcast is tagged with
     * the current map's name; otherwise only keys the current map contains are applied to it. A
     * DOWNLOADED tagged with another map's name is also forwarded to the updater service, so one
     * download can both update the current map and be passed on.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean acceptDownload = false;
            String affectedFileName = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.AUDIO_CACHE_FILENAME");
            if (affectedFileName!=null && affectedFileName.equals(currentFileName)) {
                acceptDownload = true;
            }
            if ("com.example.CockatielSoundsOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key!=null && key.length()>0) {
                    // Untagged or foreign broadcasts still update the current map when it holds
                    // the key.
                    if (acceptDownload || currentCache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(key, CacheItemStatus.DOWNLOADING);
                        // Tracking here also covers downloads this service did not start, so
                        // isPending and the completion handling below treat them as in flight.
                        trackDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.CockatielSoundsOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key!=null && key.length()>0) {
                    if (acceptDownload || currentCache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Only a download tagged for the current map or tracked here lowers
                        // activeDownloads; the key is removed from pendingUrls either way.
                        boolean stopService = false;
                        if (acceptDownload || isPending(key)) {
                            stopService = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (stopService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Broadcasts tagged with another map's name are passed to the updater service
                    // with the SET_DOWNLOADED action, provided the map name, key and local path
                    // are all non-empty.
                    if (!acceptDownload) {
                        String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (affectedFileName!=null && !affectedFileName.isEmpty() &&
                                key!=null && !key.isEmpty() &&
                                localPath!=null && !localPath.isEmpty()) {
                            Intent serviceIntent = new Intent(
                                    "com.example.CockatielSoundsOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including any
                                // autoplay intent, before the lines below override the autoplay
                                // flag, map name, key and path.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // A key the current map holds was handled and played above.
                            if (currentCache.contains(key)) {
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            }
                            serviceIntent.putExtra("com.example.CockatielSoundsOffline.extra.AUDIO_CACHE_FILENAME", affectedFileName);
                            serviceIntent.putExtra("com.example.CockatielSoundsOffline.extra.KEY", key);
                            serviceIntent.putExtra("com.example.CockatielSoundsOffline.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key!=null && key.length()>0) {
                    if (acceptDownload || currentCache.contains(key)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.example.CockatielSoundsOffline.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.example.CockatielSoundsOffline.extra.TOTAL_BYTES", 0);
                        String fileName;
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown: /files/audio_cache/abc.mp3 becomes
                        // abc.mp3. A backslash is tried only when no slash exists, and a path with
                        // neither is shown whole.
                        if (path != null) {
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                path = path.substring(slashPos + 1);
                            }
                            fileName = path;
                        } else {
                            fileName = "";
                        }
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        // Byte counts are cast to int for the progress bar, so counts above
                        // 2147483647 wrap; a total of 0 shows no bar.
                        Notification notification = notificationBuilder.setContentText(fileName)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.CockatielSoundsOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key!=null && key.length()>0) {
                    if (acceptDownload || currentCache.contains(key)) {
                        // No CANCELLED broadcast is sent for downloads; clients learn of the
                        // cancellation through the status change.
                        currentCache.setStatus(key, CacheItemStatus.CANCELLED);
                        boolean stopService = false;
                        if (acceptDownload || isPending(key)) {
                            stopService = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (stopService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.CockatielSoundsOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key!=null && key.length()>0) {
                    if (acceptDownload || currentCache.contains(key)) {
                        // A downloader message is passed on without the item key; without a
                        // message, broadcastError sends an empty item.
                        currentCache.setStatus(key, CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean stopService = false;
                        if (acceptDownload || isPending(key)) {
                            stopService = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (stopService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
