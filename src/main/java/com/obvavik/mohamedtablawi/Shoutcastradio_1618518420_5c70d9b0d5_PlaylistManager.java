/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist with an age limit, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a file. CANCEL is handled on the calling thread in
 * onStartCommand, so it can stop work that is already running. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, where the static getters read it. Results go out as
 * local broadcasts. The static currentPlaylist is set by LOAD and EXPAND and read by EXPAND and
 * SAVE, so EXPAND needs a prior load or setCurrentPlaylist.
 */
package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager extends IntentService
{

    /**
     * Reads the status field for the STATUS extra, so callers set the failing status first. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.radioapp.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.example.radioapp.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.example.radioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.radioapp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 turns the age check off, so this load never ends STALE. Without the extra,
     * onHandleIntent uses one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager.class);
        intent.putExtra("com.example.radioapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.radioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Static, so it is shared by every instance in the process; it stays null until a load, an
     * expand or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Matches the start of the action and broadcast strings only; the extras use a shorter prefix.
     */
    public static String getPrefix()
    {
        return "com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the preferences are null or hold no STATUS. Stored values come from
     * name(), so valueOf gets a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the stored copy is not stale. A cancelled or failed loader returns null and leaves the
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before opening the file, so the playlist's age is measured
                // from the start of the load.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // a stored playlist older than maxAge is not used
                    long age = now - loader.savedDate;
                    // Worked case: maxAge is one day (86,400,000 ms) and the playlist was saved 25
                    // hours ago, so age is 90,000,000 ms and the result is STALE. A negative age,
                    // meaning a saved date after now, is also STALE. A maxAge of 0 skips the
                    // check.
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch blocks reach this line; every path through the try returns first.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
     * falls through to the same error status and broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The field feeds the broadcast extras in this instance; the stored copy serves the static
     * queries from other components.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because every result path sends through it. Local
        // broadcasts stay inside the app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the status is SAVING, a loader that is still loading or saving is marked
        // CANCELLED; a pending or running expander is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is set before the filename is checked, so status queries see LOADING for the
            // whole call.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.example.radioapp.PlaylistManager.extra.FILENAME");
            // One day is used when the extra is absent; createLoadIntent passes 0 instead.
            long maxAge = intent.getLongExtra("com.example.radioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // The cancelled flag stays true for the rest of this instance once a CANCEL arrives,
            // so later loads in the same instance also end here.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new list.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.example.radioapp.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.example.radioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // The STATUS extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader failed without an exception.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.example.radioapp.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.example.radioapp.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null)
            {
                String playlistId = source.id;
                // A missing extra leaves the id at 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.example.radioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.radioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.radioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.radioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.example.radioapp.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test too; the save then ends in ERROR_SAVING.
                if(!"".equals(filename) && intent.getBooleanExtra("com.example.radioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist expanded;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expanded = null;
                    return;
                } else
                if(source != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // Playback state is copied so the expanded playlist keeps the source's
                            // index, shuffle, repeat mode and position.
                            expander.currentIndex = source.currentIndex;
                            expander.shuffle = source.shuffle;
                            expander.repeatMode = source.repeatMode;
                            expander.position = source.position;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A cancel that arrives during expand, from CANCEL or onDestroy, is reported even
                // if a playlist was built.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null)
                {
                    // The order is: status, then the AudioService notice, then the new
                    // currentPlaylist and its broadcast, then the optional save, which moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.example.radioapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // This is reached when no current playlist exists to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if("com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.example.radioapp.PlaylistManager.extra.FILENAME"));
            return;
        }
        // cancellation is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may be busy, so the flags reach work
        // already in progress. The intent is still passed to super and queued; onHandleIntent then
        // finds no matching action.
        if(intent != null && "com.example.radioapp.Shoutcastradio_1618518420_5c70d9b0d5.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are written from the main thread in onStartCommand and onDestroy and read on
     * the worker thread, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;

    /**
     * The name passed to super labels the worker thread. The status stays UNKNOWN until the first
     * intent is handled.
     */
    public Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager()
    {
        super("Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
}
