package com.rennono.CockatielSoundsOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients start it with the actions below and
 * bind it for its state; every change of state, track, text or position goes out as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.example.CockatielSoundsOffline.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the playlist manager's static calls; null when none runs. */
    private static volatile AudioService instance;

    /** Tracks that could not be played; clients reset it when they hand over work. */
    public int errorCount;

    private LocalBroadcastManager localBroadcastManager;
    private Handler handler;
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /** The track the player holds; null when stopped. */
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private boolean resumePending;
    private int playerType;

    /** A PLAY that waits for the playlist manager to load its playlist. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).reference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    /**
     * Only sets the list; the next PLAY, PREV or NEXT acts on it. The playing track goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() { return playlist; }

    /**
     * When true, the next track that starts from a stopped player begins at the playlist's saved
     * position instead of its beginning.
     */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public PlaybackState getState() { return state; }
    public boolean isPrepared() { return prepared; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True while the player holds a track it reads from an http(s) address. */
    public boolean isStreaming() { return streaming && state != PlaybackState.Stopped; }

    /** Milliseconds; -1 when no track is prepared. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    /** Milliseconds; -1 when no track is prepared. */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /**
     * Moves playback of the prepared track to ms (a paused track resumes there) and broadcasts
     * POSITION_CHANGED.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
        if (playlist != null) {
            playlist.position = ms;
        }
        localBroadcastManager.sendBroadcast(broadcastIntent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, ms));
    }

    /** The title of the track the player holds; "" when stopped. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    /** The track the player holds; null when stopped. */
    public AudioItem getCurrentItem() { return currentItem; }

    /** Sets the repeat mode of the held playlist. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager's worker thread with a loaded playlist. A PLAY waiting for a
     * playlist of that id takes it and plays its track on the main thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        takeOnMainThread(loaded);
    }

    /**
     * Called by the playlist manager's worker thread after an expansion, with the expanded
     * playlist; handled as onPlaylistLoaded, but an empty list is not taken.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        takeOnMainThread(expandedPlaylist);
    }

    private static void takeOnMainThread(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(() -> service.takePendingPlaylist(loaded));
        }
    }

    private void takePendingPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        stop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    /**
     * PLAY, PAUSE, STOP, PREV and NEXT act on the held playlist; START only keeps the service
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(ACTION_PLAY)) {
            onPlayIntent(intent);
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_PREV)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (action.equals(ACTION_NEXT)) {
            if (playlist != null && playlist.next(Playlist.PlaylistTrigger.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold sends its load intent and waits for the
     * manager to hand the playlist over; a load intent that can't be sent is an error.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                String title = intent.getStringExtra(EXTRA_TITLE);
                broadcastError(title != null ? title : "");
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, or at the playlist's current index (else 0) when index is not
     * valid. The track the player already holds resumes if paused and otherwise goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Starts the playlist's current track in a new player: an asset from the playlist's folder,
     * a downloaded copy from the audio cache, else the address itself (streaming an http(s) one).
     * Playing follows in onPrepared.
     */
    private void startTrack() {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        streaming = false;
        setState(PlaybackState.Preparing);
        localBroadcastManager.sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        localBroadcastManager.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (item.isDownloadable() && cacheService != null && cacheService.isItemCached(item.url)) {
                player.setDataSource(cacheService.getItemPath(item.url));
            } else {
                streaming = item.isDownloadable();
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A paused track keeps its position; one still preparing stays paused once prepared. */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            if (playlist != null) {
                playlist.position = player.getCurrentPosition();
            }
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        if (playlist != null) {
            playlist.position = 0;
        }
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports the current track as not playable: Stopped comes before ERROR. */
    private void fail() {
        String title = getNowPlayingText();
        stop();
        broadcastError(title);
    }

    private void broadcastError(String title) {
        errorCount++;
        localBroadcastManager.sendBroadcast(broadcastIntent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing, title)));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        localBroadcastManager.sendBroadcast(broadcastIntent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()));
    }

    private Intent broadcastIntent(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PLAYER_TYPE, playerType);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state != PlaybackState.Preparing) {
            return;
        }
        if (resumePending && playlist != null && playlist.position > 0) {
            mp.seekTo(playlist.position);
        }
        resumePending = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist chooses the next one (the same one for ONE_TRACK); none left
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.PlaylistTrigger.COMPLETION)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }
}
