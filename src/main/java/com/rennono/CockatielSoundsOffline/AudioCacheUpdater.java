package com.rennono.CockatielSoundsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rennono.CockatielSoundsOffline.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: in its registered map, or else in the map read from the file (a new map
 * when there is no file), and writes the file. Reports SAVED, ERROR, or CANCELLED when the service
 * is stopped before writing; each broadcast echoes the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...). Started with startForegroundService, it stays in the foreground until done.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.example.CockatielSoundsOffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.example.CockatielSoundsOffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.CockatielSoundsOffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.CockatielSoundsOffline.extra.KEY";
    private static final String EXTRA_PATH = "com.example.CockatielSoundsOffline.extra.PATH";
    private static final int NOTIFICATION_ID = 10402;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService needs a startForeground, before the intent waits its turn.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                map.setDestName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItemStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Runs when all requests are done, or when the service is stopped, which cancels an update not
     * yet written.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
