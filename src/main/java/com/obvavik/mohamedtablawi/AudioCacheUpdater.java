/*
 * Runs each request as a load, change and save of one cache file through AudioCacheMap, apart from
 * any map AudioCacheService keeps registered, and ends each handled request with reply. The
 * cancelled flag from CacheFileService is read only between the change and the save, so a
 * cancelled request leaves the file untouched.
 */
package com.obvavik.mohamedtablawi;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED loads
 * AUDIO_CACHE_FILENAME (a missing file starts empty), marks KEY downloaded at PATH, saves it, and
 * broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends CacheFileService {
    static final String ACTION_SET_DOWNLOADED = "com.obvavik.mohamedtablawi.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action return without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "CANCELLED";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.load(this, fileName);
            } catch (FileNotFoundException e) {
                // A missing file starts as an empty map bounded by the service's default size, so
                // the first download creates the file; other read or parse failures reach the
                // outer catch as ERROR.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            if (!cancelled) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(result, intent);
    }
}
