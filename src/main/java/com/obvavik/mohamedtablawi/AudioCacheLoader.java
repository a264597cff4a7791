package com.obvavik.mohamedtablawi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME, registers it under that name with AudioCacheService, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, the merge flag among the echoed extras.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            if (!cancelled) {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(result, intent);
    }
}
