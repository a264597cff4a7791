/*
 * Runs AudioService on its own under Robolectric. setUp gives every data source a one-second
 * length, creates the service and records its local broadcasts in order. Requests arrive as start
 * intents named by the action prefix plus a verb, with an optional track index. send() delivers
 * each request with a rising start id, then idles the main looper so its work and broadcasts are
 * done before the test checks them. Tests read the service's getters, the Playlist object it holds
 * and the recorded broadcasts, and advance the looper clock to play tracks to their end.
 */
package com.obvavik.mohamedtablawi;

import static com.obvavik.mohamedtablawi.PlaybackTestSupport.PLAYLIST_ID;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.actions;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.record;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.tones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefixes that, with a short name appended, form the service's action, extra and broadcast
     * strings.
     */
    private static final String ACTION = "com.obvavik.mohamedtablawi.audio.action.";
    private static final String EXTRA = "com.obvavik.mohamedtablawi.extra.";
    private static final String BROADCAST = "com.obvavik.mohamedtablawi.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Filled by the receiver from PlaybackTestSupport.record as the service broadcasts, so its
     * order is the order of sending.
     */
    private List<Intent> received;
    private int startId;

    @Before
    public void setUp()
    {
        // The host's part: every data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        received = record(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED");
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    private void send(String action, int trackIndex)
    {
        // A negative trackIndex means the intent carries no TRACK_INDEX extra at all.
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent)
    {
        // Each start gets a new start id, as Android gives one per startService call.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> extras(String broadcast, String extra)
    {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            // Full action names are matched, and each extra is turned into a string, so a missing
            // one is listed as "null".
            if (intent.getAction().equals(BROADCAST + broadcast)) {
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    /** Plays a track through to its end. */
    private void playToEnd()
    {
        // One second equals the length set in setUp, so a single call plays the current track
        // through to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playPauseResumeAndStopWithTheirBroadcasts()
    {
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        // PLAY with index 1 picks the second tone, track2.wav, and starts it; its one-second
        // length is read back as 1000 ms.
        send("PLAY", 1);

        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "STATE_CHANGED",
                "POSITION_CHANGED"), actions(received));
        assertEquals(Arrays.asList("1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(Arrays.asList("Middle tone"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // After 400 ms, pause stores 400 in the playlist, and a later PLAY of the same index
        // resumes there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PAUSE", -1);
        assertEquals(400, playlist.position);
        send("PLAY", 1);
        assertEquals(400, service.getPosition());
        // Stop resets the position to -1, records Stopped in the playlist and stops the service
        // itself.
        send("STOP", -1);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPreviousAndTrackEndsFollowTheRepeatAndShuffleModes()
    {
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        // PLAY 0 gives track 0; NEXT, NEXT and PREVIOUS give 1, 2 and 1; an end moves on to 2.
        send("PLAY", 0);
        send("NEXT", -1);
        send("NEXT", -1);
        send("PREVIOUS", -1);
        playToEnd();
        // Repeat off: the last track's end stops playback.
        playToEnd();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // With ONE_TRACK, track 0 replays at its end. With ALL_TRACKS, the end of track 2 wraps to
        // 0, and under shuffle the end of 0 leads to 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        playToEnd();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        playToEnd();
        // Seed 7 shuffles three tracks into the order 0, 2, 1.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle = 7;
        playToEnd();
        assertEquals(Arrays.asList("0", "1", "2", "1", "2", "0", "0", "2", "0", "2"),
                extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsStopPlaybackWithAMessage() throws Exception
    {
        // With no playlist, PLAY and NEXT each broadcast the no-playlist error.
        send("PLAY", 0);
        send("NEXT", -1);
        service.setPlaylist(tones());
        // Index 3 is past the three tones, so the track cannot be picked.
        send("PLAY", 3);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PLAYLIST_ID, "Remote");
        String url = "http://localhost:1/gone.wav";
        // The player fails when this URL is set as its source, which is reported as being unable
        // to play the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        service.setPlaylist(expander.expand(new String[] {url}, new String[] {"Gone"}, new String[0],
                new String[] {"file"}).build());
        send("PLAY", 0);

        assertEquals(Arrays.asList("There is no playlist", "There is no playlist", "Could not get the selected track",
                "Unable to play Gone"), extras("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The error comes after the state change, so the screen is left showing its message.
        assertEquals("ERROR", actions(received).get(received.size() - 1));
    }

    // The autoplay intent of a downloaded track names a playlist the service does not hold; the
    // service asks the manager to load it, and plays the track once the manager hands it over.
    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManager() throws Exception
    {
        Playlist saved = tones();
        new Playlist.PlaylistLoader(saved).save(app, "Audio295024_playlist.json");
        Intent loadIntent = Audio295024_PlaylistManager.createLoadIntent(app, "Audio295024_playlist.json");
        // The PLAY names the saved playlist's id and carries a pending intent that starts its
        // manager with a load request.
        send(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", PLAYLIST_ID).putExtra(EXTRA + "TITLE", "High tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE)));
        // The service holds no such list yet, so it stays stopped and starts the load intent
        // instead.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        // Running the manager with that intent loads the file and hands the list to the service,
        // which then plays index 2.
        PlaybackTestSupport.run(Audio295024_PlaylistManager.class, started);

        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().matches(saved));
        assertEquals(2, service.getPlaylist().currentIndex());
        // The now-playing text is broadcast twice during this exchange, both times as High tone.
        assertEquals(Arrays.asList("High tone", "High tone"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // A request the user overrides (setAutoPlay(false)) is not carried out.
        send(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "PLAYLIST_ID", "other"));
        service.setAutoPlay(false);
        saved.id = "other";
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLAYLIST_ID, service.getPlaylist().id);
    }
}
