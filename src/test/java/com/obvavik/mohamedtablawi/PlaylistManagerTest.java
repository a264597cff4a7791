/*
 * Tests the playlist-manager services as they expand a playlist from resource arrays, save it to a
 * JSON file, load it back under an age limit and cancel queued work. A Manager bundles each
 * service class with its action prefix, its extra prefix and the static accessors of its playlist,
 * so one test body runs over every entry of MANAGERS. Each test records broadcasts by their full
 * action names, sends intents to the service, then compares the recorded actions and their STATUS
 * extras in order. save writes a real playlist file and then rewrites its savedDate, so a test can
 * choose how old the file looks.
 */
package com.obvavik.mohamedtablawi;

import static com.obvavik.mohamedtablawi.PlaybackTestSupport.PLAYLIST_ID;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.actions;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.record;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.run;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.serveOnDefaultPort;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.shell;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.tones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import audiohost.AudioHostServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra-name prefix shared by three of the five managers; the other two pass their own prefix.
     */
    private static final String EXTRA = "com.obvavik.mohamedtablawi.PlaylistManager.extra.";
    /**
     * Taken from the service itself, so the action names built here follow whatever prefix it
     * reports.
     */
    private static final String PREFIX = Audio295024_PlaylistManager.getActionPrefix();
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the limit that loads apply when no max age
     * is given.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /** One of the five managers: its class, action and extra prefixes, and current playlist. */
    private static final class Manager
    {
        final Class<? extends Service> service;
        final String prefix;
        final String extra;
        /**
         * Static setter and getter of the manager's playlist; for one manager these are its
         * last-playlist accessors.
         */
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<? extends Service> service, String prefix, String extra, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current)
        {
            this.service = service;
            this.prefix = prefix;
            this.extra = extra;
            this.setCurrent = setCurrent;
            this.current = current;
        }

        /**
         * Builds prefix + "action." + action with the FILENAME extra; for AUDIO and "LOAD" the
         * action is PREFIX + "action.LOAD".
         */
        Intent intent(String action, String filename)
        {
            return new Intent(prefix + "action." + action).putExtra(extra + "FILENAME", filename);
        }

        Intent expand(String filename)
        {
            // SAVE_AFTER_EXPANDING makes one expand also save, which is why PLAYLIST_SAVED follows
            // PLAYLIST_EXPANDED in the first test.
            Intent intent = intent("EXPAND", filename).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
            // Paired with keys by index, so FILES_RES_ID gets the track files array; both arrays
            // must keep the same order.
            int[] arrays = {R.array.Audio295024_track_files, R.array.Audio295024_track_titles,
                    R.array.Audio295024_track_descriptions, R.array.Audio295024_track_types};
            String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
            for (int i = 0; i < keys.length; i++) {
                intent.putExtra(extra + keys[i] + "_RES_ID", arrays[i]);
            }
            return intent;
        }

        List<Intent> record(String... broadcasts)
        {
            // Rewrites the varargs array in place, so "ERROR" becomes prefix + "broadcast.ERROR"
            // before the shared recorder sees it.
            for (int i = 0; i < broadcasts.length; i++) {
                broadcasts[i] = prefix + "broadcast." + broadcasts[i];
            }
            return PlaybackTestSupport.record(broadcasts);
        }
    }

    /**
     * Also used on its own by the tests that only check one manager.
     */
    private static final Manager AUDIO = new Manager(Audio295024_PlaylistManager.class, PREFIX, EXTRA,
            Audio295024_PlaylistManager::setCurrentPlaylist, Audio295024_PlaylistManager::getCurrentPlaylist);

    private static final List<Manager> MANAGERS = Arrays.asList(AUDIO,
            new Manager(Audioplayer_1586706465_1d9c861292_PlaylistManager.class,
                    "com.example.sampleapp.Audioplayer_1586706465_1d9c861292.PlaylistManager.",
                    "com.example.sampleapp.PlaylistManager.extra.",
                    Audioplayer_1586706465_1d9c861292_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1586706465_1d9c861292_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1604665585_7e56843154_PlaylistManager.class,
                    Audioplayer_1604665585_7e56843154_PlaylistManager.getKeyPrefix(), EXTRA,
                    Audioplayer_1604665585_7e56843154_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1604665585_7e56843154_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1618520411_a718e78c30_PlaylistManager.class,
                    Audioplayer_1618520411_a718e78c30_PlaylistManager.getActionPrefix(), EXTRA,
                    Audioplayer_1618520411_a718e78c30_PlaylistManager::setLastPlaylist,
                    Audioplayer_1618520411_a718e78c30_PlaylistManager::getLastPlaylist),
            new Manager(Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager.class,
                    Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager.getPrefix(),
                    "com.example.radioapp.PlaylistManager.extra.",
                    Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager::setCurrentPlaylist,
                    Shoutcastradio_1618518420_5c70d9b0d5_PlaylistManager::getCurrentPlaylist));

    /**
     * PlaylistLoader writes the file; reading the JSON back and replacing savedDate sets its age.
     * For example, now - ONE_DAY - 60000 is a file one minute past a day old.
     */
    private void save(Playlist playlist, String filename, long savedDate) throws Exception
    {
        new Playlist.PlaylistLoader(playlist).save(app, filename);
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("savedDate", savedDate).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks only the first statuses.length broadcasts in order, so later ones, such as the last
     * PLAYLIST_LOADED in the load test, go unchecked.
     */
    private static void assertStatuses(String extra, List<Intent> received, String... statuses)
    {
        for (int i = 0; i < statuses.length; i++) {
            assertEquals(statuses[i], received.get(i).getStringExtra(extra + "STATUS"));
        }
    }

    // Each manager expands the shipped arrays (their M3U entry fetched from the stand-in server),
    // saves the result, and loads it back, all under its own action and extra names. A PLAY
    // waiting for the playlist gets the expanded one.
    @Test
    public void everyManagerExpandsSavesAndLoadsUnderItsOwnNames() throws Exception
    {
        // Every data source reports 1000 ms of media with no prepare delay, so the playback
        // service can take any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioHostServer server = serveOnDefaultPort(new File("src/main/assets/audio"));
        try {
            for (Manager manager : MANAGERS) {
                // One file per manager, so no round loads a file that another manager saved.
                String file = manager.service.getSimpleName() + ".json";
                // Each round starts from shell(); the failing-expand test shows it holds no tracks
                // until it is expanded.
                manager.setCurrent.accept(shell());
                List<Intent> received = manager.record("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED");
                ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
                // TRACK_INDEX 5 points at the remote track that the expand will produce, so the
                // title checked below proves that the waiting PLAY picked up the new list.
                audio.withIntent(new Intent("com.obvavik.mohamedtablawi.audio.action.PLAY")
                        .putExtra("com.obvavik.mohamedtablawi.extra.PLAYLIST_ID", PLAYLIST_ID)
                        .putExtra("com.obvavik.mohamedtablawi.extra.TRACK_INDEX", 5)).startCommand(0, 1);
                run(manager.service, manager.expand(file));
                assertEquals("High tone (remote)", audio.get().getCurrentItem().title);
                // Destroyed in each round, so the next manager's PLAY reaches a fresh service.
                audio.destroy();

                Playlist expanded = manager.current.get();
                // Only two actions so far, because no LOAD has been sent yet.
                assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(received));
                assertEquals(PLAYLIST_ID, received.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
                // Seven tracks: index 5 comes from the M3U entry and is resolved against the
                // served folder, index 4 is a live stream and index 6 a plain file.
                assertEquals(7, expanded.size());
                assertEquals("http://localhost:8765/track3.wav", expanded.uriAt(5));
                assertEquals("High tone (remote)", expanded.get(5).title);
                assertEquals(AudioItem.Type.FILE, expanded.get(6).type);
                assertEquals(AudioItem.Type.LIVE, expanded.get(4).type);

                // Clearing the playlist means the next check can only pass if LOAD really read the
                // file.
                manager.setCurrent.accept(null);
                // The file was saved moments ago, so it is well inside the one-day limit.
                run(manager.service, manager.intent("LOAD", file).putExtra(manager.extra + "MAX_AGE_MILLISECS", ONE_DAY));
                assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions(received));
                assertEquals(file, received.get(2).getStringExtra(manager.extra + "FILENAME"));
                assertTrue(manager.current.get().matches(expanded));
            }
            // Only the AUDIO manager's stored status is read back, and it is FRESH after its
            // successful load.
            assertEquals(PlaylistStatus.FRESH, Audio295024_PlaylistManager.readStatus(app));
        } finally {
            // Stopped in finally, so the default port is free for later tests even when an
            // assertion fails.
            server.stop();
        }
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFilesAsNotLoaded() throws Exception
    {
        long now = System.currentTimeMillis();
        // One minute past the one-day limit; the next file is dated one minute in the future.
        save(tones(), "stale.json", now - ONE_DAY - 60000);
        save(tones(), "future.json", now + 60000);
        // Plain text, so this file exists but cannot be parsed as a playlist.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        List<Intent> received = AUDIO.record("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR");
        // Without a max age extra the limit is one day.
        run(Audio295024_PlaylistManager.class, AUDIO.intent("LOAD", "missing.json"), AUDIO.intent("LOAD", "stale.json"),
                AUDIO.intent("LOAD", "future.json"), AUDIO.intent("LOAD", "bad.json"), AUDIO.intent("LOAD", ""),
                Audio295024_PlaylistManager.createLoadIntent(app, "stale.json"));

        // Six intents give six broadcasts in the order sent; only the empty filename gives ERROR
        // instead of PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_LOADED"), actions(received));
        // The future-dated file is reported STALE just like the old one, and the unparsable file
        // reports LOADING as its status.
        assertStatuses(EXTRA, received, "NOT_FOUND", "STALE", "STALE", "LOADING", "ERROR_LOADING");
        // createLoadIntent sets no age limit, so the stale file loads.
        assertEquals(3, Audio295024_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistOrItsM3uFile() throws Exception
    {
        // With no current playlist, the expand and then the SAVE each broadcast an error.
        List<Intent> received = AUDIO.record("ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Audio295024_PlaylistManager.setCurrentPlaylist(null);
        run(Audio295024_PlaylistManager.class, AUDIO.expand("x.json"), AUDIO.intent("SAVE", "x.json"));

        Audio295024_PlaylistManager.setCurrentPlaylist(tones());
        // A SAVE with an empty filename fails even when a playlist is set.
        run(Audio295024_PlaylistManager.class, AUDIO.intent("SAVE", ""));

        // The server holds no M3U file, so the playlist entry can't be expanded; the list stays.
        Audio295024_PlaylistManager.setCurrentPlaylist(shell());
        // An empty temporary folder on the default port, so the M3U URL answers but finds no file.
        AudioHostServer server = serveOnDefaultPort(Files.createTempDirectory("empty").toFile());
        try {
            run(Audio295024_PlaylistManager.class, AUDIO.expand("x.json"));
        } finally {
            server.stop();
        }

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR", "ERROR"), actions(received));
        assertStatuses(EXTRA, received, "ERROR_EXPANDING", "ERROR_SAVING", "ERROR_SAVING", "ERROR_EXPANDING");
        // Only the fourth error, from the expand with a playlist, is checked for PLAYLIST_ID.
        assertEquals(PLAYLIST_ID, received.get(3).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The failed expand leaves the shell's zero tracks in place and stores ERROR_EXPANDING as
        // the status.
        assertEquals(0, Audio295024_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio295024_PlaylistManager.readStatus(app));
    }

    // CANCEL acts at once in onStartCommand; the load and expand queued behind it end cancelled,
    // each with one error, in every manager.
    @Test
    public void cancelEndsTheQueuedLoadAndExpand() throws Exception
    {
        // A fresh file, so the LOAD would succeed if CANCEL had not come first.
        save(tones(), "fresh.json", System.currentTimeMillis());
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(shell());
            List<Intent> received = manager.record("ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
            // Created without an intent so that the start ids 1 to 3 below arrive in the order
            // CANCEL, LOAD, EXPAND.
            ServiceController<? extends Service> controller = Robolectric.buildService(manager.service).create();
            controller.withIntent(new Intent(manager.prefix + "action.CANCEL")).startCommand(0, 1);
            controller.withIntent(manager.intent("LOAD", "fresh.json")).startCommand(0, 2);
            controller.withIntent(manager.expand("x.json")).startCommand(0, 3);
            // Runs the queued work, which must then see the cancellation.
            PlaybackTestSupport.idleAll();

            // After the cancelled work the service stops itself.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            // No PLAYLIST_LOADED or PLAYLIST_EXPANDED was recorded, only one error for each of the
            // two queued intents.
            assertEquals(Arrays.asList("ERROR", "ERROR"), actions(received));
            assertStatuses(manager.extra, received, "CANCELLED_LOADING", "CANCELLED_EXPANDING");
            controller.destroy();
        }
    }
}
