package com.obvavik.mohamedtablawi;

/**
 * Implemented by what holds cache maps that are loaded in the background, and listens to their
 * items.
 */
public interface PendingLoad {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.ItemStatus status);
    }
}
