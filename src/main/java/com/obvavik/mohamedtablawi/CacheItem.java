package com.obvavik.mohamedtablawi;

/**
 * One entry of the audio cache: the state of a track's download and playback, and the name of its
 * file in the cache directory.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Set once the download has finished and its file is to be kept.
     */
    public boolean keepAlways;
    /**
     * The file's name in the cache directory, empty while no file was chosen.
     */
    public String fileName = "";
    public ItemStatus status = ItemStatus.NONE;
    public int size;
    /**
     * Where playback resumes, in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
