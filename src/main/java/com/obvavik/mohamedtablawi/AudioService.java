/*
 * Runs one MediaPlayer at a time over the tracks of the Playlist it holds, and copies its
 * PlayerState onto that playlist. Requests arrive in onStartCommand. A PLAY that names a playlist
 * the service does not hold records a pending request and fires the load intent it carries. The
 * playlist managers then hand the loaded playlist back through the static instance, which posts it
 * to the main thread, where playPending starts the track. Each change of state, track, text and
 * position goes out as a local broadcast. The position is also written to the playlist, so a later
 * PLAY of the same track resumes there.
 */
package com.obvavik.mohamedtablawi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, and URLs.
 * Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound through ServiceBinder;
 * it reports what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared or an error; only Playing and Paused mean
     * a track is prepared.
     */
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.obvavik.mohamedtablawi.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.obvavik.mohamedtablawi.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.obvavik.mohamedtablawi.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The running service, which the playlist managers hand playlists to. */
    private static volatile AudioService instance;

    /** The PLAYER_TYPE of the last request, sent back with each state change. */
    public int playerType;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Player calls, the position ticker and handed-over playlists all run on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /** The track the playlist's saved position belongs to, taken when the playlist is handed over. */
    private AudioItem savedItem;
    private String nowPlayingText = "";
    /**
     * The offset in milliseconds that onPrepared seeks to; 0 plays from the beginning.
     */
    private int startPosition;
    /**
     * Used only while no playlist is held; setRepeatMode writes both this and the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY request waiting for its playlist to be handed over; cleared by setAutoPlay(false). */
    private boolean autoPlay;
    /**
     * The playlist id and track index a waiting PLAY asked for; playPending matches a handed
     * playlist against them.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** Sends the position every second while playing, and keeps it on the playlist. */
    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticker reschedules itself only while Playing, so a pause ends the chain at its
            // next run; releasePlayer removes it at once.
            if (state == PlayerState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so a playlist handed over from now on is dropped instead of being posted
        // to a service being destroyed.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * A manager loaded a playlist: a PLAY waiting for it is carried out. Called on any thread.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        // Read once into a local, so the posted Runnable keeps the service that was checked even
        // if instance changes before it runs.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playPending(playlist);
                }
            });
        }
    }

    private void playPending(Playlist handed)
    {
        // All conditions must hold: a PLAY still waiting, the awaited id and an index that
        // isValidIndex accepts. For example, while waiting for id "a", a handed playlist "b" is
        // ignored and the request stays pending.
        if (autoPlay && handed.id != null && handed.id.equals(pendingPlaylistId) && handed.isValidIndex(pendingTrackIndex)) {
            // Cleared before play, so a second hand-over of the same playlist does not restart the
            // track.
            autoPlay = false;
            pendingPlaylistId = null;
            setPlaylist(handed);
            play(pendingTrackIndex, 0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or one without an action does nothing; START_NOT_STICKY is returned on
        // every path.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Kept from the last request that carried PLAY_TYPE, and sent with every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX it plays the held playlist's current track, or index 0 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Three cases. A playlist that is not held makes the request wait. A paused player on
            // the same track resumes in place. Anything else starts the track, at the saved
            // position only when holds(index) is true: paused on index 2, a PLAY for index 5 calls
            // play(5, 0).
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else if (state == PlayerState.Paused && holds(index)) {
                resume();
            } else {
                // Dropping the awaited id means a late hand-over of an earlier requested playlist
                // cannot override this choice, because playPending needs a matching id.
                pendingPlaylistId = null;
                play(index, holds(index) ? playlist.position : 0);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP also ends the service; the other actions leave it running.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist == null) {
                fail(getString(R.string.error_no_playlist));
            } else if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist == null) {
                fail(getString(R.string.error_no_playlist));
            } else if (playlist.previous()) {
                play(playlist.currentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The track at index is the one the player holds (when it holds none, the one the saved
     * position belongs to): only that one resumes or starts at the saved position.
     */
    private boolean holds(int index)
    {
        AudioItem held = currentItem != null ? currentItem : savedItem;
        // isSameAs catches a playlist whose slot now holds another track. If index 2 of a replaced
        // playlist has a different URI, that track starts at 0 rather than at the old position.
        return playlist != null && playlist.isCurrent(index)
                && (held == null || held.isSameAs(playlist.get(index)));
    }

    /**
     * The request names a playlist this service does not hold: it waits for a manager to hand it
     * over, after asking for it with the load intent the request carries.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index)
    {
        // All three are set before the load intent is sent. playPending is posted to this same
        // main thread and reads them only after this method returns.
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The requested title shows while the playlist loads.
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent, the request waits until a manager hands the playlist over by
        // itself.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent cannot bring the playlist, so the wait is dropped and an
                // error is broadcast.
                autoPlay = false;
                fail(getString(R.string.error_no_playlist));
            }
        }
    }

    static String assetPath(String folder, String uri)
    {
        // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    private void play(int index, int startAt)
    {
        // Releasing first keeps at most one MediaPlayer alive and stops the previous track's
        // ticker.
        releasePlayer();
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.get(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Index and position are written before preparing, so the chosen track stays current even
        // if opening it fails.
        playlist.setCurrentIndex(index);
        playlist.position = startAt;
        currentItem = item;
        startPosition = startAt;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The offset and length select the asset's byte range in the file the descriptor
                // opens; MediaPlayer allows the descriptor to be closed once setDataSource
                // returns.
                try (AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.uri))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so receivers see it before onPrepared or
            // onError can change it.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened, such as a missing asset, is reported through fail
            // with the track's title.
            fail(getString(R.string.unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        // The seek to the resume offset comes after start; an offset of 0 skips it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        setState(PlayerState.Playing);
        startTicker();
    }

    /**
     * At a track's end the playlist moves on as its repeat and shuffle modes say, or playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.currentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(getString(R.string.unable_to_play, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void resume()
    {
        // Reached only from PLAY while Paused on the same track, so player still holds that
        // prepared track.
        player.start();
        setState(PlayerState.Playing);
        startTicker();
    }

    private void pause()
    {
        if (state == PlayerState.Playing) {
            player.pause();
            // Sends the paused position and stores it on the playlist, so the screen and a later
            // start of the track both see where playback paused.
            sendPosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        if (playlist != null) {
            // Stopping resets the saved position, so the next PLAY of the track starts at 0.
            playlist.position = 0;
        }
        setState(PlayerState.Stopped);
    }

    /**
     * Stopped first, so the error message is the last text the screen is given.
     */
    private void fail(String message)
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void startTicker()
    {
        // Removing before posting keeps a single ticker chain, even when resume or onPrepared runs
        // more than once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null) {
            // Mirrored so code that reads only the playlist sees the same state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void sendPosition(int position)
    {
        if (playlist != null) {
            playlist.position = position;
        }
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent)
    {
        // Each receiver's filter must list CATEGORY_DEFAULT, because intent matching requires
        // every category of the intent to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public void setPlaylist(Playlist playlist)
    {
        if (playlist != null && playlist != this.playlist) {
            // savedItem is taken only when a different playlist object arrives, so handing over
            // the same object again keeps the earlier one.
            savedItem = playlist.get(playlist.currentIndex());
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes on the current player state at once.
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing()
    {
        return state == PlayerState.Preparing;
    }

    /**
     * True once the track is prepared: its position and duration are known.
     */
    public boolean isReady()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * True when the current track comes over the network.
     */
    public boolean isStreaming()
    {
        return currentItem != null && currentItem.hasWebUri();
    }

    /** The position in milliseconds, or -1 when no track is ready. */
    public int getPosition()
    {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when no track is ready. */
    public int getDuration()
    {
        return isReady() ? player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void seekTo(int position)
    {
        // Seeks before a track is prepared are dropped.
        if (isReady()) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    public Playlist.RepeatMode defaultRepeatMode()
    {
        // With no playlist, the service's own mode stands in.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode defaultPlaylistMode()
    {
        // With no playlist, the mode reported is SEQUENTIAL.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
