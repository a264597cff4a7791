/*
 * Runs playlist work on a background worker thread, taking one queued intent at a time: it loads a
 * saved playlist, expands the last playlist from string-array resources, or saves it, and reports
 * each outcome through local broadcasts. Progress is kept both in a volatile field and in private
 * SharedPreferences under "STATUS", so other components can query it through readStatus and its
 * helpers without binding. The most recent loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE work on, so a LOAD or setLastPlaylist call must come first. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can reach a loader or expander that is
 * still running.
 */
package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618520411_a718e78c30_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used for every result broadcast, so all results stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read their input from
     * here.
     */
    private static Playlist lastPlaylist;

    /**
     * Set only to true, from onStartCommand on the main thread; a fresh service instance starts
     * with it false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that cancellation from onStartCommand or onDestroy can reach the operation
     * the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1618520411_a718e78c30_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audioplayer_1618520411_a718e78c30_PlaylistManager");
    }

    /**
     * Prefix for every action and broadcast name; without its trailing dot it is also the
     * SharedPreferences file name.
     */
    public static String getActionPrefix()
    {
        return "com.obvavik.mohamedtablawi.Audioplayer_1618520411_a718e78c30.PlaylistManager.";
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * needs a positive max age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
            new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1618520411_a718e78c30_PlaylistManager.class);

        intent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static void setLastPlaylist(Playlist lastPlaylist)
    {
        Audioplayer_1618520411_a718e78c30_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Playlist getLastPlaylist()
    {
        return Audioplayer_1618520411_a718e78c30_PlaylistManager.lastPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; the stored text comes from name() in saveStatus, so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-flight load is marked cancelled on teardown, but not while status is SAVING, so a
        // save running at destruction time is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService runs intents one after another, so a queued CANCEL would wait behind the
        // running job; handling it here flags the loader and expander at once. The intent is still
        // passed on to super and later reaches onHandleIntent, which ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist;

            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // Status becomes LOADING before the filename check, so a null or empty filename
                // ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME");

                if (filename != null && !"".equals(filename))
                {
                    // The 24-hour default (86,400,000 ms) applies only when the extra is missing;
                    // createLoadIntent always puts 0.
                    playlist = loadPlaylist(filename, intent.getLongExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000));

                    // Cancellation is checked after loading returns and outranks any result, even
                    // a playlist that did load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is updated before the broadcast, so receivers can
                            // fetch the playlist with getLastPlaylist; the broadcast carries only
                            // its id.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here comes from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        notLoadedIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion reads the static playlist; with none, the else branch sends
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlistToExpand = lastPlaylist;
                playlist = null;

                if (playlistToExpand != null)
                {
                    String playlistId = playlistToExpand.id;
                    // Each id defaults to 0, so callers must supply all four array resource ids
                    // for getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME");
                    boolean isSaveFilenameNullOrEmpty = saveFilename == null || "".equals(saveFilename);
                    // Saving after expansion happens only when a non-empty filename is given and
                    // the flag is true.
                    boolean saveAfterExpanding = !isSaveFilenameNullOrEmpty &&
                        intent.getBooleanExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new expander takes the current index, shuffle, repeat mode and
                            // position from the source playlist, so the expanded playlist keeps
                            // that playback state.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null)
                            {
                                expander.currentIndex = playlistToExpand.currentIndex;
                                expander.shuffle = playlistToExpand.shuffle;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.position = playlistToExpand.position;

                                // The arrays go in the order files, titles, descriptions, track
                                // types; expand runs on the worker thread, where a CANCEL from the
                                // main thread can interrupt it.
                                playlist = expander.expand(resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId))
                                    .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrived mid-run is reported
                    // as CANCELLED_EXPANDING, not as a result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before the static
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            lastPlaylist = playlist;
                            expandedIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // savePlaylist then moves status to SAVING and on to SAVED or
                        // ERROR_SAVING, so after a save the final status is the save result, not
                        // EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, saveFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // lastPlaylist may be null; savePlaylist then reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null for stale, missing, failed, cancelled or unreadable files, leaving the matching
     * status for the caller's broadcast. Example: with maxAgeMillis 86,400,000, a file saved 2
     * hours ago gives an age of 7,200,000 and is read as FRESH; saved 30 hours ago it is STALE. A
     * negative age (saved date in the future) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before open, so the time spent opening the file does not add
                // to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this,  filename);

                if (loader.isCancelled() || loader.isFailed())
                    playlist = null;
                else
                {
                    long age = currentTimeMillis - loader.savedDate;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh playlists; stale ones are not read
                        // at all.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass and would otherwise fall into
                // the general error branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it, though onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this,  filename);
                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);
                // Returning here skips the error status and broadcast below, which every other
                // path reaches, including a null playlist or empty filename.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status is always attached; filename and playlist id are added only when
        // non-null.
        errorIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendSavedBroadcast(String filename)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously on the worker
     * thread, so a later readStatus from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        // Same file name as readStatus: the action prefix without its trailing dot.
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }
}
