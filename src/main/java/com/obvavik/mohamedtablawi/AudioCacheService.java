/*
 * Keeps a per-file table of audio items keyed by their source URI, downloads their files through
 * the FileDownloader service, and persists or restores each table through the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. It starts those services with intents and hears
 * back from them through four inner receivers on the local broadcast manager. The map in use is
 * held in cache and named by currentFileName, and a static name-to-map table lets a map be
 * registered under a file name before a saver is started with only that name. Status changes stamp
 * lastChangeTime, and a successful save moves lastSaveTime to the moment that save began; the pair
 * decides whether saveIfChanged writes anything. Each started download raises activeDownloads and
 * puts the service in the foreground with one progress notification, each finishing broadcast for
 * a counted download lowers it, and at zero the service saves pending changes and leaves the
 * foreground.
 */
package com.obvavik.mohamedtablawi;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides functions to download an audio file, cache to local storage, save and load a file.
 * The service keeps itself running in the foreground as long as one or more file downloads are in progress.
 */
public class AudioCacheService extends Service implements PendingLoad {
    /**
     * Actions of the local broadcasts this service sends to the app; every one of them is sent
     * with CATEGORY_DEFAULT, so a receiving filter must include that category to match.
     */
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.obvavik.mohamedtablawi.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.obvavik.mohamedtablawi.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DELETED = "com.obvavik.mohamedtablawi.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_LOADED = "com.obvavik.mohamedtablawi.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.obvavik.mohamedtablawi.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.obvavik.mohamedtablawi.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_ERROR = "com.obvavik.mohamedtablawi.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_CANCELLED = "com.obvavik.mohamedtablawi.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.obvavik.mohamedtablawi.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared by the service's own broadcasts, the intents it sends to the worker
     * services, and the broadcasts it reads back from them.
     */
    public static final String EXTRA_STATUS = "com.obvavik.mohamedtablawi.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.obvavik.mohamedtablawi.extra.FILENAME";
    public static final String EXTRA_FILE = "com.obvavik.mohamedtablawi.extra.FILE";
    public static final String EXTRA_KEY = "com.obvavik.mohamedtablawi.extra.KEY";
    public static final String EXTRA_PATH = "com.obvavik.mohamedtablawi.extra.PATH";
    public static final String EXTRA_FROM_URI = "com.obvavik.mohamedtablawi.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.obvavik.mohamedtablawi.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.obvavik.mohamedtablawi.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.obvavik.mohamedtablawi.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.obvavik.mohamedtablawi.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.obvavik.mohamedtablawi.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvavik.mohamedtablawi.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.obvavik.mohamedtablawi.extra.TIMESTAMP";
    public static final String EXTRA_MERGE_AND_DELETE = "com.obvavik.mohamedtablawi.extra.MERGE_AND_DELETE";
    /**
     * Capacity handed to every AudioCacheMap constructed here, and reported to other classes
     * through getDefaultCacheSize.
     */
    private static final int CACHE_SIZE = 1024;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * One notification id serves all downloads, so each progress update replaces the previous one,
     * and stopForeground removes it when the last counted download ends.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Static, so registered maps outlive a destroyed service instance within the same process;
     * created lazily as a ConcurrentHashMap on the first non-empty put and null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Empty means no file has been selected yet; selectFile relies on this to merge the items
     * gathered before the first selection into the first file's map.
     */
    private String currentFileName = "";
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds; a save is needed only while the
     * first is later than the second.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a saver is started and copied into lastSaveTime only when that save reports
     * SAVED, so changes made during the save still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Number of downloads that entered the foreground through startForegroundNotification and have
     * not yet been reported finished; every decrement clamps it back to zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Given to every map this service creates or adopts, so a map's delete outcome becomes a
     * DELETED broadcast on success or an ERROR broadcast carrying a message that names the path on
     * failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        public void onDeleted(final String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                //delete failed
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field-initialized map used until a file is selected; onCreate replaces it only when it is
     * null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
    /**
     * Attached to the map in use so any status change stamps lastChangeTime, which makes
     * hasChangedSinceSave true until a save started after that moment succeeds. The change is then
     * announced as STATUS_CHANGE with the status enum name and the item key, and forwarded to the
     * optional in-process listener.
     */
    private PendingLoad.StatusListener statusListener = new PendingLoad.StatusListener() {
        public void onStatusChanged(final String filename, final CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            //fire local broadcast intent
            AudioCacheService.this.broadcastManager.sendBroadcast(
                    new Intent()
                            .setAction(BROADCAST_ACTION_STATUS_CHANGE)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_STATUS, status.name())
                            .putExtra(EXTRA_FILE, filename));
            //fire local status listener
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Optional second recipient of status changes, called after the broadcast only when non-null.
     */
    private PendingLoad.StatusListener listener;
    /**
     * Assigned in onCreate; every broadcast method and receiver registration depends on it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name whose save is in flight; startSaver refuses a second save of that same name until a
     * SAVED, CANCELLED or ERROR reply clears it, and onCreate and onDestroy reset it to empty.
     */
    private String savingFileName;
    /**
     * Name whose regular load is in flight; startLoader refuses to start the same name again while
     * it is set, and the loader replies clear it.
     */
    private String loadingFileName;
    /**
     * Name of a load to start once the running save replies; cleared as soon as that load is
     * started.
     */
    private String pendingLoadFileName = "";
    /**
     * Keys with a download in flight; created on first use and set back to null whenever the last
     * key is removed, so null and empty mean the same thing to isPendingDownload.
     */
    private Set<String> pendingDownloads;

    static int getDefaultCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * A null or empty name is ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Persists a "notfound_" flag for the name in the private "AudioCacheService" preferences so
     * loadCache never again tries to merge that file; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; null or empty names, and names never flagged, read
     * as false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current and is registered
     * before the loader runs, and the loaded data is applied when LOADED arrives. If a map is
     * registered, it takes over both listeners. The previous entries are merged into it, or into
     * the fresh map, only when copyPreviousCache is set and it is a different object.
     */
    private void setCurrentFile(String fileName, boolean copyPreviousCache) {
        //get audio cache data object for current video id from cache map, if it exists
        AudioCacheMap audioCache = getCacheMap(fileName);
        // Example: with "a" current and "b" never registered, selecting "b" builds a fresh map,
        // registers it under "b", and starts a loader for "b"; the loaded data is applied when its
        // reply arrives.
        if (audioCache == null) {
            AudioCacheMap previousCache = cache;
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
            if (copyPreviousCache && previousCache != null) {
                cache.mergeFrom(previousCache);
            }
            // The delete listener came through the constructor, so only the status listener needs
            // attaching to the fresh map.
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            //load the cache object from device storage
            startLoader(fileName);
        } else {
            // An adopted map may have been created by another instance or left detached by
            // onDestroy, so both listeners are attached again before it becomes current.
            audioCache.deleteListener = deleteListener;
            audioCache.statusListener = statusListener;
            if (copyPreviousCache && cache != null && audioCache != cache) {
                audioCache.mergeFrom(cache);
            }
            cache = audioCache;
        }
        // Set after the loader is started; the LOADED handler applies data only while its name
        // still equals currentFileName, so switching files again before the reply arrives makes
        // that reply be ignored.
        currentFileName = fileName;
    }

    /**
     * Always saves the map in use, whatever name is given; startSaver registers it under that name
     * first.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    private void startSaver(String fileName, AudioCacheMap audioCache) {
        // Example: a second save of "a" requested while the first is still running is dropped, not
        // queued, until a reply for "a" clears savingFileName.
        if (fileName != null && fileName.length() > 0 && audioCache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the name, so the map is registered under that name in
            // the static table before the saver starts.
            putCacheMap(fileName, audioCache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // On Android 8 and later a service started this way must enter the foreground itself
            // shortly after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves under currentFileName only when a change is newer than the last successful save start;
     * this runs when the last download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Starts a plain, non-foreground loader; a request for the name already loading is ignored,
     * and a pending load for the same name is satisfied by this start.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            //start the loader service to load serialized audio cache data
            Intent intent = new Intent(this, AudioCacheLoader.class)
                    .putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    private void startForegroundNotification(final Notification notification) {
        // Each call counts one download; repeated startForeground calls with the same id reuse a
        // single notification.
        ++activeDownloads;
        AudioCacheService.this.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Sent when download finds the item's file already on storage; FROM_URI carries the item key
     * and TO_PATH the existing file.
     */
    private void broadcastAlreadyCached(final String fromUri, final String cachedPath) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_ALREADY_IN_CACHE)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, cachedPath));
    }

    /**
     * DOWNLOADED, DOWNLOADING and DELETED share this layout: the item key under FROM_URI and the
     * file path under TO_PATH.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_DOWNLOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, toPath));
    }

    /**
     * Announces that a table has been loaded or merged; only the table's file name is attached.
     */
    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
    }

    final void broadcastDeleted(final String fromUri, final String cachedPath) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_DELETED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, cachedPath));
    }

    /**
     * Used for cancelled saves and loads, carrying the affected table's file name.
     */
    final void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_CANCELLED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
    }

    /**
     * Generic failure with an empty EXTRA_FILE and no message, used when no specific text is
     * available.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_ERROR)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILE, ""));
    }

    /**
     * Failure tied to one key or file, with a message for display.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_ERROR)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_ERROR_MESSAGE, message)
                        .putExtra(EXTRA_FILE, filename));
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction(BROADCAST_ACTION_DOWNLOADING)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, toPath));
    }

    private boolean hasChangedSinceSave() {
        // Example: a change at 1000 ms and a successful save that started at 900 ms leave
        // lastChangeTime ahead, so the next saveIfChanged saves again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Being a set, a key counts once however many times the download call and the DOWNLOADING
     * broadcast each add it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null keys and a never-created or emptied set both read as not pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so later content text and progress calls overwrite the previous
        // values before each build; ongoing with alert-once so progress updates do not sound or
        // vibrate again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, its file is already cached, or a download was
     * started; returns false when the service has no map, the key is null or empty, or storage is
     * not writable. The pending check comes first so a repeated request neither starts a second
     * download nor counts one more foreground download.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        CacheItem.ItemStatus status;
        if (isPendingDownload(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            //before trying to download, check whether the item is already known to the cache
            //and its file exists on local storage
            if (!overwrite && cache.hasCachedFile(key)) {
                //cache knows what file is expected, so check if the file exists
                String cachePath = cache.getCachedPath(key);
                // If the map knows a file but it has been removed from storage, the code falls
                // through and downloads again.
                if ((new File(cachePath)).exists()) {
                    status = CacheItem.ItemStatus.READY;
                    cache.setStatus(key, status);
                    broadcastAlreadyCached(key, cachePath);
                    return true;
                }
            }
            //not already in the cache, so try to start the download
            if (CachePrefs.isStorageWritable()) {
                //get the directory to save the file to
                status = CacheItem.ItemStatus.QUEUED;
                cache.setStatus(key, status);
                (new File(cache.getCacheDirectory())).mkdirs();
                // A new name is generated and stored on each attempt, and the path read for the
                // intent comes after it is stored.
                String fileName = cache.generateFileName(key);
                cache.setFileName(key, fileName);
                Intent downloaderIntent = new Intent(this, FileDownloader.class)
                        .putExtra(EXTRA_FROM_URI, key)
                        .putExtra(EXTRA_TO_PATH, cache.getCachedPath(key))
                        .putExtra("com.obvavik.mohamedtablawi.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra(EXTRA_AUTOPLAY, autoplay)
                        .putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName)
                        .putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Sent by the receivers when the file is downloaded, if autoplay was requested.
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The foreground state and the active count are entered only for a download that
                // starts.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The downloader always receives false here; the overwrite parameter only decides
                // whether the existing-file check above is skipped.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.obvavik.mohamedtablawi.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloaderIntent);
                // Added after the service is started; the DOWNLOADING broadcast adds the same key
                // again, which the set ignores.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * These setters all forward to the map in use and do nothing after onDestroy has set cache to
     * null.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean present) {
        if (cache != null) {
            cache.setDownloaded(key, present);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Stores where playback of the item resumes, in milliseconds.
     */
    public final void setCachedPosition(String key, int position) {
        // Position goes to the map in use; it does nothing once the service is destroyed.
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    /**
     * fileName must be non-null. Example: with no file selected, selecting "a" merges the items
     * gathered so far into a's map; selecting "b" later registers and saves a's map under "a" and
     * then switches to "b" without merging. Without a map the service skips the save and switches
     * without merging.
     */
    public final void selectFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    //switching to the same file
                    return;
                }
                //save unsaved changes in the current cache
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Re-registering ensures the saver finds this exact map under the old name
                    // before the switch replaces cache.
                    putCacheMap(currentFileName, cache);
                    saveFile(currentFileName);
                } else {
                    //no file has ever been set, so copy over the cache values
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    public final boolean startDownload(final String key) {
        // Plain download: keep an existing file, no autoplay.
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the item status changes only when the
     * downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String key) {
        CacheItem.ItemStatus status;
        if (cache != null && key != null && key.length() > 0) {
            status = cache.getStatus(key);
            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                //send the cancel request to the downloader service
                Intent cancelIntent = new Intent("com.obvavik.mohamedtablawi.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                // The cancel carries the key, a fresh timestamp and the current table name,
                // matching the extras sent when the download was started.
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as the item has a cached file and storage is writable, even if the path
     * is empty or the later delete fails; the outcome arrives as a DELETED or ERROR broadcast.
     * Returns false when there is nothing to delete or storage is not writable.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && CachePrefs.isStorageWritable() && cache.hasCachedFile(key)) {
            final String path = cache.getCachedPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is captured now so the callback updates the map that held the item
                    // even if cache is switched or cleared before the delete finishes.
                    final AudioCacheMap audioCache = cache;
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean result) {
                            if (result) {
                                // After a delete the item has its file flag cleared and its status
                                // set to READY, in the map that held it even if the service is gone.
                                audioCache.setDownloaded(key, false);
                                // The item stays in the map as READY with no file, so a later
                                // download can fetch it again.
                                audioCache.setStatus(key, CacheItem.ItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    // A file already gone needs no delete task; the flags are cleared at once and
                    // no DELETED broadcast is sent.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // Without a map the caller gets CacheItem.empty() instead of null.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean hasCachedFile(final String key) {
        return cache != null && cache.hasCachedFile(key);
    }

    /**
     * Loads another table only to merge it into the current one and delete it afterwards; names
     * flagged not found and the current name are skipped. Unlike startLoader it leaves
     * loadingFileName alone, and the reply is handled by the merge branch of the loader receiver.
     */
    public final void loadCache(final String fileName) {
        if ((fileName.length() > 0)
                && !isMarkedNotFound(this, fileName)
                && !fileName.equals(currentFileName)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class)
                    .putExtra(EXTRA_FILENAME, fileName)
                    .putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    public final String getCachedPath(final String key) {
        return cache != null ? cache.getCachedPath(key) : "";
    }

    public final String getItemFileName(final String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    public final String getDefaultCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; the low-importance channel keeps
        // download progress silent, hidden on the lock screen and without a badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A cache that survives from the field initializer is kept; only a missing or shared EMPTY
        // map is replaced.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusListener;
        //register receiver for status updates from the downloader service
        if (downloaderReceiver == null) {
            // Downloader replies the service reacts to; each handled action is matched by name in
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.mohamedtablawi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvavik.mohamedtablawi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvavik.mohamedtablawi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.mohamedtablawi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        //register receiver for status updates from the saver service
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the saving and loading names when their receivers are registered keeps
                // a stale name from blocking the first save or load.
                savingFileName = "";
            }
        }
        //register receiver for status updates from the loader service
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        //register receiver for status updates from the cache updater service
        if (updaterReceiver == null) {
            // Replies from the updater, which records downloads that finished for a table other
            // than the one in use.
            IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obvavik.mohamedtablawi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches started commands by action; intents are expected to carry an action.
     * START_NOT_STICKY means the system does not recreate the service after killing it for memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START only brings the service up, so nothing more is done here.
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // Save and load commands without a file name fall back to the current file, if one is
            // selected.
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0)
                    && (currentFileName != null) && (currentFileName.length() > 0)
            ) {
                key = currentFileName;
            }
            // Example: with EXTRA_ONLY_IF_CHANGED true and no change since the last successful
            // save start, nothing is saved; without the extra the save always runs.
            boolean onlyChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyChanged || hasChangedSinceSave()) {
                saveFile(key);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0)
                    && (currentFileName != null) && (currentFileName.length() > 0)
            ) {
                key = currentFileName;
            }
            startLoader(key);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // Download and delete commands use the same extras as the in-process download and
            // deleteCachedFile calls.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker reply can reach the service while its map
        // is being detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved while cache is still set, because startSaver registers and
        // saves that map.
        saveIfChanged();
        if (cache != null) {
            // Maps stay reachable through the static table, so both listeners are detached to stop
            // them calling into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null the public accessors fall back to empty results and the setters do
        // nothing.
        cache = null;
        super.onDestroy();
    }

    /**
     * Turns downloader broadcasts into map updates, app broadcasts and foreground bookkeeping; a
     * reply is applied to the map in use when its table name matches currentFileName or the map
     * already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean sameFile = cacheFilename != null && cacheFilename.equals(currentFileName);
            if ("com.obvavik.mohamedtablawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.obvavik.mohamedtablawi.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.obvavik.mohamedtablawi.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        //show only the file name part of the path
                        fileName = toPath;
                        // Example: "/sdcard/audio/track.mp3" shows as "track.mp3"; a path with
                        // only backslashes is cut at the last backslash, and a path with neither
                        // separator is shown whole.
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    }
                    // Byte counts are cast to int for the progress bar; for example 500000 of
                    // 2000000 bytes shows a quarter-filled bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Updating with the foreground id refreshes the existing notification instead
                    // of adding another.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
                return;
            }
            if ("com.obvavik.mohamedtablawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // A key seen as DOWNLOADING is counted pending here too, even if this instance
                    // did not start it.
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
                return;
            }
            if ("com.obvavik.mohamedtablawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so listeners woken by the
                        // DOWNLOADED status already see the file as present.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // The autoplay intent is sent only after the map marks the file
                            // downloaded; a cancelled intent is ignored.
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException pendingIntentCanceled) {
                                }
                            }
                        }
                        // Evaluated before the key is removed, because removal would make
                        // isPendingDownload false for this same key.
                        boolean decrement = sameFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            --activeDownloads;
                            // When the last counted download ends, unsaved changes are written and
                            // the notification is removed along with the foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another table are recorded by the updater, so that
                    // table gains the downloaded item even though it is not in use.
                    if (!sameFile) {
                        //the download belongs to another cache file, so let the updater service
                        //mark the item as downloaded in that file
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be present, or no update is sent.
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()
                        ) {
                            Intent updaterIntent = new Intent("com.obvavik.mohamedtablawi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast, autoplay ones included,
                                // is copied before the table name, key and path are set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                            // Started as a foreground service, so on Android 8 and later the
                            // updater must enter the foreground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.obvavik.mohamedtablawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.contains(fromUri)) {
                        // A cancelled item stays in the map with CANCELLED status; its file name
                        // and downloaded flag are left as they were.
                        cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        if (sameFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // A failure is broadcast with the downloader's message when one is given, otherwise as
            // the generic error with an empty file.
            if ("com.obvavik.mohamedtablawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(
                                    new Intent()
                                            .setAction(BROADCAST_ACTION_ERROR)
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
                                            .putExtra(EXTRA_FILE, fromUri));
                        } else {
                            broadcastError();
                        }
                        // The foreground count drops only for downloads of the current table or
                        // keys still pending, as with CANCELLED and DOWNLOADED.
                        if (sameFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to replies naming the file in savingFileName; each handled reply clears it and
     * starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.mohamedtablawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only replies for the file being saved count, and stale replies are ignored.
                // lastSaveTime moves only on success, and only to the time the save started, so
                // after a cancelled or failed save, and for changes made while saving, the changes
                // stay pending.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction(BROADCAST_ACTION_SAVED)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(EXTRA_FILENAME, fileName));
                    savingFileName = "";
                    // A load queued behind this save starts now that the saver has replied.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so the same changes are saved again
            // at the next saveIfChanged.
            if ("com.obvavik.mohamedtablawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            // A failed save is reported with the generic error and is not retried here.
            if ("com.obvavik.mohamedtablawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a regular load of the current table, and a merge load from
     * loadCache that folds another table into the current one and then deletes it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Example: with "b" current, merging "a" adds the current entries into a's
                    // registered map, which then becomes current under "b"; the file "a" is
                    // deleted, flagged not found and dropped from the static table, so loadCache
                    // never loads it again.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        //stop if invalid fileName, just in case, this is a delicate operation
                        if (fileName.length() > 0
                                && !fileName.equals(currentFileName)
                        ) {
                            //get cache object from map
                            AudioCacheMap audioCache = getCacheMap(fileName);
                            // Nothing is merged unless a map is registered under the loaded name;
                            // the reply is then ignored.
                            if (audioCache != null) {
                                //set listeners
                                audioCache.deleteListener = deleteListener;
                                audioCache.statusListener = statusListener;
                                if (audioCache != cache
                                        && cache != null
                                ) {
                                    audioCache.mergeFrom(cache);
                                }
                                cache = audioCache;
                                //register the merged cache under the current file name
                                putCacheMap(currentFileName, cache);
                                //delete the loaded file
                                File oldFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the table file is expected; the result of
                                // the delete is not checked.
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(final boolean result) {
                                        }
                                    })).execute(oldFilePath);
                                }
                                // The file is flagged before the map is dropped, so a loadCache
                                // call right after this skips the name even if the delete has not
                                // finished.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0
                                        && cacheMaps != null
                                ) {
                                    cacheMaps.remove(fileName);
                                }
                                // Stamping a change makes the next saveIfChanged write the merged
                                // table under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        // A regular load is applied only if its file is still current.
                        // setCurrentFile then adopts the map registered under that name and merges
                        // in the entries gathered while loading.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                        } else {
                            return;
                        }
                        // A load that was queued for this same name is now satisfied.
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Clears the guard so a later startLoader call for this name can run again.
                    loadingFileName = "";
                }
                return;
            }
            if ("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load a missing file is flagged so it is not tried again; for a
                // regular load the failure is reported only if the name is the one loading.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    //no cache file to merge, so mark the cache file as not found anyways, to prevent
                    //subsequent attempts to load it for merge
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge load leaves no flag, so loadCache will try that file again on a
                // later call.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            // A cancelled load is reported only when it names the file in loadingFileName.
            if ("com.obvavik.mohamedtablawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in another table; each outcome finishes a
     * download still counted as pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.mohamedtablawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                // Autoplay requested for the download is honoured here, once the updater reports
                // the other table saved.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException autoplayError) {
                        }
                    }
                }
                //update pending downloads, if the item was in the pending downloads list
                if (isPendingDownload(key)) {
                    // isPendingDownload returned true, so the set is known to be non-null here.
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // A key not pending here still gets DOWNLOADED broadcast, but the foreground
                    // count is not touched.
                    broadcastDownloaded(key, path);
                }
                return;
            }
            //a cancelled or failed update also finishes the pending download
            if ("com.obvavik.mohamedtablawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update finishes the pending download without a DOWNLOADED broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.obvavik.mohamedtablawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled the same way as a cancelled one: the pending key is
                // dropped and the foreground count lowered, with no broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Actions read by onStartCommand when the service is started with an intent.
     */
    public static final String ACTION_START = "com.obvavik.mohamedtablawi.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.obvavik.mohamedtablawi.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.obvavik.mohamedtablawi.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.obvavik.mohamedtablawi.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.obvavik.mohamedtablawi.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.obvavik.mohamedtablawi.AudioCache.action.DELETE";
    /**
     * Boolean extra for ACTION_SAVE_CACHE; when true the save runs only if there are changes newer
     * than the last successful save start.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.obvavik.mohamedtablawi.extra.ONLY_IF_CHANGED";
}
