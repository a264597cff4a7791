/*
 * Loads, expands and saves the app's active playlist on an IntentService worker thread, one
 * request at a time. Each step records a PlaylistStatus both in the instance field and in private
 * shared preferences, so the static helpers such as readStatus can report progress to other
 * components without the service instance. Results go out as local broadcasts carrying the
 * filename, playlist id or status name, and AudioService is told of each loaded or expanded
 * playlist. A loaded or expanded playlist is kept in a static field that the expand and save
 * actions read, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand, which stops the loader and expander while the worker thread is still busy.
 */
package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService is responsible for loading, expanding and saving the current active playlist.
 */
public class Audio295024_PlaylistManager extends IntentService {

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * The object used for loading/saving the playlist
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * The object used for expanding the playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status passed to setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast manager used for letting other components within the app know when
     * the playlist may have changed.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Indicates whether cancel has been called.
     */
    private volatile boolean cancelled;


    /**
     * Preferences file and key that hold the status as its enum name, written by writeStatus and
     * read back by readStatus.
     */
    private static final String PREFS_NAME = "com.obvavik.mohamedtablawi.Audio295024.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // Indicates the playlist filename
    private static final String EXTRA_FILENAME = "com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME";
    // Used in load intents to indicate the maximum acceptable age of the playlist, in
    // milliseconds.  If the loaded playlist exceeds this age (based on its savedDate),
    // the playlist will be ignored.  If its age equals the maximum, it will be loaded.
    // If 0 is specified as the max age, then no age limit will be imposed.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.mohamedtablawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Expand extras give the ids of four string-array resources, which are read as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.mohamedtablawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can tell why a
     * request failed.
     */
    private static final String EXTRA_STATUS = "com.obvavik.mohamedtablawi.PlaylistManager.extra.STATUS";
    /**
     * These names are built from getActionPrefix(), so they all share the prefix
     * "com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.".
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Broadcast actions sent through the local broadcast manager when a request finishes.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Request actions handled by this service; ACTION_CANCEL is acted on in onStartCommand, not on
     * the worker thread.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio295024_PlaylistManager() {
        super("Audio295024_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist from the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // No age limit on the loaded playlist
        long maxAgeMillis = 0L;
        // Explicit intent that targets this service, so starting it delivers the request to
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio295024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which tests age only when maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Loads a playlist from the specified file, if the savedDate
     * of the playlist is less than the specified maxAgeMillis.  When
     * the maxAgeMillis is equal to (or less than) zero, then no limit on the
     * age of the playlist age will be imposed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new loader for each call, kept in a field so onStartCommand and onDestroy can mark it
        // cancelled mid-read.
        storage = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (storage != null) {
            try {
                // The time is taken before the file is opened, so age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                // If the open was cancelled or failed, nothing is read and null is returned
                // without a new status.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long playlistAge = now - storage.savedDate;
                    if (maxAgeMillis > 0) {
                        // With a one-day limit of 86,400,000 ms and a save 25 hours ago, the age
                        // is 90,000,000, so the playlist is STALE and null is returned. An age
                        // exactly at the limit still loads, and a negative age (a savedDate in the
                        // future) counts as stale.
                        boolean tooOld = playlistAge < 0 || playlistAge > maxAgeMillis;
                        if (tooOld) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // AudioService is told here, before onHandleIntent stores the playlist and
                    // broadcasts it.
                    p = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, missing, unreadable, cancelled or failed input.
        return p;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistIntent);
    }

    /**
     * The status is read from the field, so callers set the failure status before calling. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * Each helper reads the persisted status and works from any ContextWrapper. Both isLoading and
     * isSaving also return true while EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctxWrapper) {
        PlaylistStatus curStatus = readStatus(ctxWrapper);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctxWrapper) {
        PlaylistStatus curStatus = readStatus(ctxWrapper);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * UNKNOWN when no status has been written yet. valueOf maps the stored name back to the enum,
     * so the stored string must match a constant name exactly, as writeStatus ensures.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS_KEY)) {
            String statusStr = sp.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Rejects a null playlist or a null or empty filename before any storage work, with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field like the load path's loader, although onDestroy leaves it alone while
        // the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Shared prefix for every action and broadcast name; it is static so the static field
     * initializers above can use it.
     */
    public static String getActionPrefix() {
        return "com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives a single service instance and is seen by the static getter
     * and by later requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and the preferences together, so both report the same status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(PREFS_STATUS_KEY, newStatus);
    }

    /**
     * Writes the key/value to the preferences as strings
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        // MODE_PRIVATE keeps the status file readable only by this app. commit() writes
        // synchronously, so the value is stored before setStatus returns.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, value.name());
                spEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, before any onHandleIntent call, because every broadcast helper uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Rather than canceling the save operation, wait until it completes
        if (status != PlaylistStatus.SAVING) {
            // The loader is marked cancelled only outside a save, and a pending or running
            // expander is cancelled either way.
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Ignore a null intent.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so readStatus-based checks see the load in progress.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always sends 0,
            // meaning no limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loading and overrides the result: even a playlist that
            // was read is dropped and reported as CANCELLED_LOADING.
            if (cancelled || (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The playlist is made current before the broadcast, so receivers that call
            // getCurrentPlaylist get the new one.
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistIntent);
                }
            } else {
                // The status name tells receivers why nothing loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra(EXTRA_STATUS, status.name());
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistIntent);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the current playlist, so it fails at once with ERROR_EXPANDING
            // when none was loaded or set.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist whole = getCurrentPlaylist();

            if (whole == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = whole.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save after expanding. A null filename falls through
            // to the boolean extra, and if that is true, savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    "".equals(outputFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, whole.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                // The expander is kept in a field for cancellation and takes the current index,
                // shuffle, repeat mode and position from the source playlist, so the expanded list
                // resumes at the same playback point.
                expander = new Playlist.PlaylistExpander(whole.id, whole.title);
                    if (expander != null) {
                        // The four arrays are handed together to expand, which builds the new
                        // playlist.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.currentIndex = whole.currentIndex;
                        expander.shuffle = whole.shuffle;
                        expander.repeatMode = whole.repeatMode;
                        expander.position = whole.position;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrived during expansion wins over any built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the status is EXPANDED, AudioService is notified, the playlist becomes
            // current and is broadcast by id. An optional save then moves the status on to SAVED
            // or ERROR_SAVING.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistIntent);

                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, outputFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; savePlaylist itself rejects a null playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
         // Canceling is handled in onStartCommand()
        }
    }

    /**
     * We need this for handling ACTION_CANCEL, which must be received
     * "out of band", so we don't rely on onHandleIntent but use onStartCommand
     * instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each request arrives, so a cancel reaches the
        // loader and expander while onHandleIntent is still busy. The cancelled flag is never
        // cleared, so later loads or expands handled by this instance report as cancelled. super
        // still queues the cancel intent, which onHandleIntent ignores.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
