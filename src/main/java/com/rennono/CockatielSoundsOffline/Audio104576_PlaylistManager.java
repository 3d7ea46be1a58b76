package com.rennono.CockatielSoundsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to manage loading, saving, expanding, and cancelling playlists.
 * Loading is the process of loading a preexisting playlist from a file.
 * Saving is the process of saving the currently cached playlist to a file.
 * Expanding is the process of adding the items described by the playlist array resources
 * to the playlist.
 * Cancelling is the process of canceling the loading and/or expanding processes.
 * It is not possible to cancel the processes one at a time.
 * <p/>
 * Results are sent as local broadcasts.
 */
public class Audio104576_PlaylistManager
        extends IntentService {

    /*
     * Constants
     */
    private static final String APP_KEY = "com.example.CockatielSoundsOffline.Audio104576.PlaylistManager";

    /*
     * Package private constants
     */
    private static final String ACTION_PREFIX = APP_KEY + ".";

    /**
     * This prefix is not built from APP_KEY, so changing APP_KEY leaves extra names unchanged.
     */
    private static final String EXTRA_PREFIX = "com.example.CockatielSoundsOffline.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Stored in the preferences file named APP_KEY as the LoadStatus name. getStatus reads it
     * back, even when no service instance is running.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Used only when a load intent has no max-age extra. createLoadIntent always sends 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /*
     * Member variables
     */
    private volatile Playlist.PlaylistStore fileStore;
    /**
     * These fields are written by onStartCommand on the main thread and read on the onHandleIntent
     * worker thread, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled; // set by cancel intent; true if cancel requested
    private LocalBroadcastManager broadcastManager; // local broadcast manager

    /**
     * Static cached playlist object, shared by loading, expanding and saving.
     */
    private static Playlist cachedPlaylist;

    /**
     * Creates an Audio104576_PlaylistManager.
     */
    public Audio104576_PlaylistManager() {
        super(Audio104576_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent to load the given playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent, so it is delivered only to this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio104576_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Always load no matter how old it is
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Attempts to load a Playlist from a file.
     * <p/>
     * Returns a Playlist if it was loaded, null if not. If maxAgeMillis <= 0,
     * the age of the playlist is ignored.
     *
     * @param filename The filename.
     * @param maxAgeMillis Get playlist only if it is this many milliseconds old or younger(newer).
     *                     Playlist age is checked against PlaylistStore.creationTime compared to
     *                     System.currentTimeMillis().
     * @return A Playlist, retrieved from the file <code>filename</code> if it was
     * retrieved. Null if the playlist date was too old, if the file was not found, or was not
     * loaded or created for any other reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // A new store for each load, so cancel and onDestroy act on the load in progress.
        fileStore = new Playlist.PlaylistStore();

        if (fileStore != null) {
            LoadStatus errorStatus;
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // playlist's age.
                long now = System.currentTimeMillis(); // current time in milliseconds
                fileStore.load(this, filename);

                // A cancelled or failed store returns null without setting a status here. The
                // caller then sees the LOADING status it set.
                if (!fileStore.isCancelled()
                        && fileStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    long playlistAge = now - fileStore.creationTime;
                    // For example, with a max age of 86400000 and a playlist created two days ago,
                    // the age is 172800000, which is too old, so STALE. A negative age, meaning a
                    // creation time in the future, is also STALE. A max age of 0 or less skips
                    // this check.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // playlist too old or creation date error
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(fileStore, this); // Load the actual playlist

                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before the caller stores the playlist in
                    // cachedPlaylist.
                    AudioService.onPlaylistLoaded(playlist); // pass loaded playlist to AudioService
                }
                return playlist;
            } catch (FileNotFoundException fnf) {
                errorStatus = LoadStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = LoadStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Returns the most recent loading status as a LoadStatus enum.
     *
     * @return The LoadStatus enum.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;

        SharedPreferences thisPref = contextWrapper.getSharedPreferences(APP_KEY, MODE_PRIVATE);
        if (thisPref != null) {
            if (thisPref.contains(KEY_STATUS)) {
                // valueOf throws if the stored name is no longer a LoadStatus constant. Renaming
                // constants breaks status values already saved.
                loadStatus = LoadStatus.valueOf(thisPref.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return loadStatus;
    }

    /**
     * Gets a String that has the namespace of this class. Can be prefixed to actions, extras
     * categories, etc. so they have unique names.
     *
     * @return Namespace of this class (Audio104576PlaylistManager).
     */
    public static String getActionPrefix() {
        return APP_KEY + ".";
    }

    /**
     * Sets the cached playlist.
     *
     * @param playlist Cached playlist to set.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param cachedPlaylist The cached Playlist object.
     * @param filename The filename.
     */
    private void savePlaylist(final Playlist cachedPlaylist, final String filename) {
        // A null or empty filename or no playlist reports ERROR_SAVING, and no file is written.
        if (cachedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        boolean success = false;

        fileStore = new Playlist.PlaylistStore(cachedPlaylist);

        if (fileStore == null) {
            return;
        }

        try {
            fileStore.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call getStatus see it.
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
            success = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            success = false;
        }

        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts that the playlist was saved to the given file.
     */
    private void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Stores a status under the given key in the shared preferences.
     */
    private void saveStatus(final String key, final LoadStatus loadStatus) {
        SharedPreferences thisPref = getSharedPreferences(APP_KEY, MODE_PRIVATE);
        if (thisPref != null) {
            SharedPreferences.Editor editor = thisPref.edit();
            if (editor != null) {
                editor.putString(key, loadStatus.name());
                // commit() writes synchronously, so the status is readable by getStatus as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status. Filename and playlist id are added
     * only if they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers must call setStatus before this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gets the cached playlist.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * These checks read the persisted status, not the live field, so they reflect the last saved
     * value.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        LoadStatus loadStatus = getStatus(contextWrapper);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        LoadStatus loadStatus = getStatus(contextWrapper);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast methods depend on this, so nothing may broadcast before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this); // broadcast manager
    }

    /**
     * Implementation to release service resources when the service dies.
     */
    @Override
    public void onDestroy() {
        // Stop a load or expansion that is still pending or running.
        if (status != LoadStatus.SAVING) {
            // The store is left alone while SAVING, so a save in progress is not cancelled.
            if (fileStore != null) {
                if (fileStore.state == Playlist.PlaylistStore.StoreState.PENDING || fileStore.state == Playlist.PlaylistStore.StoreState.RUNNING) {
                    fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles intents.  Several actions are handled:
     * <ul>
     * <li>{@value #ACTION_LOAD} - load playlist from file.</li>
     * <li>{@value #ACTION_EXPAND} - expand the current playlist.</li>
     * <li>{@value #ACTION_SAVE} - save the current playlist.</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { // nothing to do
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any work, so isLoadingOrExpanding is true while the load
            // runs.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
                // even if a playlist was loaded, and the cache is left unchanged.
                boolean loadCancelled =
                        cancelled
                        || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled());

                if (loadCancelled) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        // Store the static playlist cache
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The cache is set before the broadcast, so receivers that call
                        // getCachedPlaylist get this playlist.
                        cachedPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);

                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            Playlist nextPlaylist = null;
            // The expansion works on this snapshot even if the static cache is replaced meanwhile.
            final Playlist originalPlaylist = cachedPlaylist;
            if (originalPlaylist == null) { // nothing to expand
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            boolean saveAfterExpand = false;
            String playlistId = originalPlaylist.id;

            // All four array ids must be supplied. 0 is not a valid resource id, so getStringArray
            // would throw on it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int audioTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && !"".equals(filename)) { // a filename is defined, so bool is honored
                saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(audioTypesResId);
                        // Playback state is copied so the expanded playlist continues from the
                        // same track and position.
                        expander.currentIndex = originalPlaylist.currentIndex;
                        expander.shuffle = originalPlaylist.shuffle;
                        expander.position = originalPlaylist.position;
                        expander.repeat = originalPlaylist.repeat;

                        nextPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancel during addTracks reports CANCELLED_EXPANDING even if a playlist was built,
            // and the cache stays unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if  (nextPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    if (nextPlaylist != null && originalPlaylist != null) {
                        AudioService.onPlaylistExpanded(nextPlaylist); // notify AudioService
                    }

                    // Cache the new playlist
                    if (nextPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced before the broadcast, so receivers see the
                        // expanded playlist.
                        cachedPlaylist = nextPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving runs after the expanded broadcast, and its status overwrites
                    // EXPANDED.
                    if (saveAfterExpand) {
                        savePlaylist(nextPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Handles cancel intents directly, and passes every intent on
     * to <code>super.onStartCommand</code>.
     * <p>
     * A cancel intent marks this service as cancelled and cancels any load or
     * expansion that it is running.
     * </p>
     *
     * @param intent  the intent to handle
     * @param flags   start flags
     * @param startId start id
     * @return super()#onStartCommand().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Handle CANCEL intent on this thread to ensure it gets run immediately.
        if (intent != null) {
            action = intent.getAction();
            // IntentService handles queued intents one at a time on its worker thread. A cancel
            // handled there would wait until the current load or expansion finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ending the service runs onDestroy, which also cancels a pending or running store
                // or expander. The cancel intent still goes to super and is ignored by
                // onHandleIntent.
                stopSelf();
            }
        }

        // Invoke the IntentService's onStartCommand, which calls onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }
}
