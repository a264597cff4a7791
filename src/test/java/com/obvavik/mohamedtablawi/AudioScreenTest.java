/*
 * Drives the Audio screen end to end under Robolectric. Before each test a local audio server is
 * started on its default port over the asset audio folder, and a RobolectricHost runs the screen's
 * services. Each test opens the activity, then acts through views, the options menu and row
 * context menus. It checks the result through string readouts: rows() flattens the list titles and
 * current-row mark, and controls() flattens the title, times and play/pause button. The tap and
 * select helpers follow each action with host.pump(), because service work reaches the screen only
 * once the host runs it. Teardown closes the activity before destroying the host and stopping the
 * server.
 */
package com.obvavik.mohamedtablawi;

import static com.obvavik.mohamedtablawi.PlaybackTestSupport.serveOnDefaultPort;
import static com.obvavik.mohamedtablawi.PlaybackTestSupport.tones;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import audiohost.AudioHostServer;

/**
 * The Audio screen as Robolectric starts it, its services run by RobolectricHost, the shipped
 * track list expanded from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    /**
     * File name in the app's files directory that holds the screen's saved playlist; saved() reads
     * it back and saveTones writes it before the screen opens.
     */
    private static final String SAVED = "Audio295024_playlist.json";
    /** The shipped rows after the first two. */
    private static final String REST = "High tone, Middle tone (remote), Loopback radio, High tone (remote), Low tone (remote)]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on relaunch, so a new launch starts its services from nothing and only what was
     * saved to files or preferences carries over.
     */
    private RobolectricHost host;
    private AudioHostServer server;
    /**
     * Set to null by close(), so stopHost closes an activity only if one is still open.
     */
    private ActivityController<Audio295024> controller;
    private Audio295024 screen;

    @Before
    public void startHost() throws Exception
    {
        // Started before any screen opens because the shipped remote rows point at this server's
        // default port, as the shared text in the share test shows.
        server = serveOnDefaultPort(new File("src/main/assets/audio"));
        host = new RobolectricHost();
    }

    @After
    public void stopHost()
    {
        if (controller != null) {
            controller.close();
        }
        // The activity is closed first, so its pause, stop and destroy steps run while the host is
        // still alive; the server goes last.
        host.destroy();
        server.stop();
    }

    /** Starts the screen; its services and the playlist manager run unless told not to. */
    private void open(boolean runServices)
    {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // when the test reads them.
        controller = Robolectric.buildActivity(Audio295024.class).setup();
        screen = controller.get();
        if (runServices) {
            // Without this pump the services have not run, so the screen has no playlist; the
            // no-playlist test opens this way.
            host.pump();
        }
    }

    private void open()
    {
        open(true);
    }

    /** Leaves the screen as Android does (pause, stop, destroy) and lets its requests run. */
    private void close()
    {
        // Closes the activity through pause, stop and destroy, then pumps so the requests those
        // steps made are carried out; the refresh test relies on this to find the chosen row's
        // index saved after closing.
        controller.close();
        controller = null;
        host.pump();
    }

    /** Closes the app and launches it again in a fresh host, services included. */
    private void relaunch()
    {
        // Both the activity and the host are torn down, so only saved state can explain what the
        // new launch shows.
        close();
        host.destroy();
        host = new RobolectricHost();
        open();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Title, times and the play/pause button shown. */
    private String controls()
    {
        // An idle screen reads "No track 0:00/0:00 play"; if both buttons were visible, both words
        // would be appended.
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (shown(R.id.play) ? " play" : "") + (shown(R.id.pause) ? " pause" : "");
    }

    /** The row titles, the current track's marked with *. */
    private String rows()
    {
        // At 4000 px all seven rows fit, so every row is a child view and child index i is row i.
        RecyclerView list = layOut(4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The activated row is the one the screen treats as current, shown with a trailing *.
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + (row.isActivated() ? " *" : ""));
        }
        return rows.toString();
    }

    /** Lays the list out at the given height and returns it. */
    private RecyclerView layOut(int height)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Exact width and height, then layout(), make the RecyclerView place its children at once,
        // without waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View row(int position)
    {
        // Lays the list out first so the child views exist; this assumes the list is scrolled to
        // the top, where child index equals row position.
        rows();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(View view)
    {
        view.performClick();
        // Lets the services act on the click and send their updates back before the test reads the
        // screen.
        host.pump();
    }

    private void tap(int id)
    {
        tap(screen.findViewById(id));
    }

    private MenuItem menuItem(int id)
    {
        // The items are looked up on the toolbar that serves as the action bar, so their checked
        // and expanded states are those the screen set.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private void select(int itemId)
    {
        // Routes the click to the activity's options-item handling, as a tap in the overflow menu
        // would.
        shadowOf(screen).clickMenuItem(itemId);
        host.pump();
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    private void idleFor(long millis)
    {
        // Advancing the main looper clock runs the screen's timed updates and the media player's
        // progress for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String shared()
    {
        // The share is carried out only after the pump; its result must be a plain-text send whose
        // text is returned.
        host.pump();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private ContextMenuBuilder contextMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Asks the row to build its context menu as a long press would, filling the header and
        // items the screen adds.
        row(position).createContextMenu(menu);
        return menu;
    }

    private JSONObject saved() throws Exception
    {
        // Returns the inner "playlist" object of the saved JSON, where items and currentIndex
        // live.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), SAVED).toPath()), UTF_8))
                .getJSONObject("playlist");
    }

    /** The three-tone list saved under the screen's playlist id, dated ageMillis ago. */
    private void saveTones(long ageMillis) throws Exception
    {
        // Saves the three tones, then rewrites savedDate to now minus ageMillis; the refresh test
        // uses 0 to have the file loaded and two days to have it expanded again.
        new Playlist.PlaylistLoader(tones()).save(app, SAVED);
        File file = new File(app.getFilesDir(), SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        Files.write(file.toPath(), json.put("savedDate", System.currentTimeMillis() - ageMillis).toString().getBytes(UTF_8));
    }

    @Test
    public void opensWithTheShippedTrackListAndIdleControls()
    {
        // Opened with services running, so the expanded shipped list is shown and row 0 is current
        // even though nothing is playing.
        open();
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        assertEquals("[Low tone *, Middle tone, " + REST, rows());
        assertEquals("No track 0:00/0:00 play", controls());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService()
    {
        // Every data source reports 90 000 ms, which shows as a total time of 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        open();
        // Tapping row 1 starts it playing, and the selection mark moves from row 0 to row 1.
        tap(row(1));
        assertTrue(service().isPlaying());
        assertEquals("Middle tone 0:00/1:30 pause", controls());
        assertEquals("[Low tone, Middle tone *, " + REST, rows());

        // Two seconds of playback advance the current time from 0:00 to 0:02.
        idleFor(2000);
        assertEquals("Middle tone 0:02/1:30 pause", controls());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user drag to 61 000 ms moves both the service position and the seek bar, which shows
        // as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.pump();
        assertEquals(61000, service().getPosition());
        assertEquals(61000, seekBar.getProgress());
        assertEquals("Middle tone 1:01/1:30 pause", controls());

        // Another row, while playing and once paused, starts that track from its start.
        tap(row(0));
        assertEquals("Low tone", service().getCurrentItem().title);
        assertEquals("Low tone 0:00/1:30 pause", controls());
        // Three seconds into Low tone playback is paused, yet tapping row 5 starts that row at
        // 0:00 and plays it.
        idleFor(3000);
        tap(R.id.pause);
        tap(row(5));
        assertTrue(service().isPlaying());
        assertEquals("High tone (remote)", service().getCurrentItem().title);
        assertEquals("High tone (remote) 0:00/1:30 pause", controls());

        // 90 seconds play High tone (remote) to its end; after the pump the next row, Low tone
        // (remote), is playing from 0:00.
        idleFor(90000);
        host.pump();
        assertEquals("Low tone (remote) 0:00/1:30 pause", controls());

        // After a new launch the saved row goes on from its time; another row starts from 0:00.
        tap(row(1));
        // Pausing Middle tone 20 s in and relaunching leaves that time saved for row 1.
        idleFor(20000);
        tap(R.id.pause);
        relaunch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The same row resumes at 0:20 rather than starting over.
        tap(row(1));
        assertEquals("Middle tone 0:20/1:30 pause", controls());
        tap(R.id.pause);
        relaunch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // After the next relaunch a different row starts from 0:00, even though Middle tone was
        // saved paused at a later time.
        tap(row(2));
        assertEquals("High tone", service().getCurrentItem().title);
        assertEquals("High tone 0:00/1:30 pause", controls());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayNextAndPreviousGoThroughTheService()
    {
        open();
        tap(R.id.play);
        // No media info provider is set in this test, and the screen shows a one-second total for
        // the track.
        assertEquals("Low tone 0:00/0:01 pause", controls());
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertEquals("Low tone 0:00/0:01 play", controls());
        // While paused, the current time hides after 500 ms and returns after another 500 ms, so
        // it toggles each half second.
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        idleFor(500);
        // Play ends the blinking, so the time stays visible from the moment playback starts.
        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.time_current));
        assertEquals("Low tone 0:00/0:01 pause", controls());

        // From Low tone, two nexts reach High tone and one previous goes back to Middle tone, each
        // playing at 0:00.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals("High tone 0:00/0:01 pause", controls());
        tap(R.id.prev);
        assertEquals("Middle tone 0:00/0:01 pause", controls());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhileTheServiceHoldsAnotherList()
    {
        open();
        Playlist other = tones();
        other.id = "other";
        // The service now holds a list with another id, so the screen's buttons can only move its
        // own selection.
        service().setPlaylist(other);
        tap(R.id.next);
        tap(R.id.next);
        tap(R.id.prev);
        // Two nexts and one previous from row 0 leave row 1 marked, while the service still has no
        // current track and the controls stay idle.
        assertEquals("[Low tone, Middle tone *, " + REST, rows());
        assertNull(service().getCurrentItem());
        assertEquals("No track 0:00/0:00 play", controls());
    }

    @Test
    public void shuffleAndRepeatSwitchThroughIndicatorsAndMenusAndSurviveARestart()
    {
        open();
        // One shuffle tap turns shuffle on; repeat taps go from off to the current song and then
        // to all songs, each with its own toast.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);

        // After a full relaunch the modes come back from what was saved: shuffle is tinted on, and
        // both menu items are checked.
        relaunch();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylist().playlistMode);
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        // The menu sets the same modes the indicators do.
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        // From repeating one song, two taps go to all songs and then to off, which restores the
        // off tint on the repeat indicator.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(0xFFB0BEC5, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception
    {
        open();
        // With nothing playing, the share names the current row; a remote row's text also carries
        // its server URL.
        select(R.id.share);
        assertEquals("Listening to Low tone", shared());
        tap(row(3));
        select(R.id.share);
        assertEquals("Listening to Middle tone (remote) http://localhost:8765/track2.wav", shared());

        // Row 2's context menu uses the row title as its header and puts Share last; choosing it
        // shares that row, not the playing one.
        ContextMenuBuilder menu = contextMenu(2);
        assertEquals("High tone", menu.getHeaderTitle());
        MenuItem share = menu.getItem(menu.size() - 1);
        assertEquals("Share", share.getTitle());
        assertTrue(screen.onContextItemSelected(share));
        assertEquals("Listening to High tone", shared());
    }

    @Test
    public void theSavedListIsLoadedWhenFreshElseExpandedAndSavedAndRefreshExpandsAgain() throws Exception
    {
        // A file saved just now is loaded as is, so only its three tones are listed.
        saveTones(0);
        open();
        assertEquals("[Low tone *, Middle tone, High tone]", rows());

        MenuItem refresh = menuItem(R.id.refresh);
        // Clicked without a pump: the refresh item shows a progress bar as its action view until
        // the pump lets the manager expand and save the list.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Low tone *, Middle tone, " + REST, rows());
        // The refreshed list of seven rows is written back, and the manager's status reads SAVED.
        assertEquals(7, saved().getJSONArray("items").length());
        assertEquals(PlaylistStatus.SAVED, Audio295024_PlaylistManager.readStatus(app));

        close();
        // A file dated two days ago is not used as is; the shipped list is expanded and saved over
        // it.
        saveTones(2 * 86400000L);
        open();
        assertEquals("[Low tone *, Middle tone, " + REST, rows());
        assertEquals(7, saved().getJSONArray("items").length());

        // Clicked without a pump; close() pumps, so the chosen index 2 ends up saved as
        // currentIndex.
        row(2).performClick();
        close();
        assertEquals(2, saved().getInt("currentIndex"));
    }

    @Test
    public void theStopAndGoToCurrentTrackMenuItems()
    {
        open();
        // Row 6 starts, then the list is shrunk to 200 px and scrolled to the top so row 6 is out
        // of view.
        tap(row(6));
        layOut(200).scrollToPosition(0);
        LinearLayoutManager shown = (LinearLayoutManager) layOut(200).getLayoutManager();
        assertTrue(shown.findLastVisibleItemPosition() < 6);
        int toasts = ShadowToast.shownToastCount();
        // Going to the current track scrolls row 6 into view as the last visible row and shows no
        // toast.
        select(R.id.goto_current_track);
        layOut(200);
        assertEquals(6, shown.findLastVisibleItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Stop leaves no title, a one-second total and the play button; going to the current track
        // then only toasts.
        select(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals(" 0:00/0:01 play", controls());
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistTheControlsAndRowShareSaySoAndRepeatIsNotSet() throws Exception
    {
        // Opened with the services idle, so the screen has no playlist.
        open(false);
        // Clicked without pumping; each of next and previous shows the no-playlist toast, for two
        // toasts.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // A Share item from group 4 with item id 0 also toasts, making three, and returns true.
        assertTrue(screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 0, 0, "Share")));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // With no playlist, the repeat-all item is not handled, and no REPEAT_MODE entry is
        // written to the preferences.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertFalse(app.getSharedPreferences("com.obvavik.mohamedtablawi.AudioActivity", 0).contains("REPEAT_MODE"));
    }

    @Test
    public void aBadPositionPlaysNothingAndItsRowMenuIsEmptyOrReportsIt() throws Exception
    {
        open();
        // Positions -1 and 99 lie outside the seven rows, so after the pump nothing is playing and
        // the controls stay idle.
        screen.onItemClick(-1);
        screen.onItemClick(99);
        host.pump();
        assertNull(service().getCurrentItem());
        assertEquals("No track 0:00/0:00 play", controls());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Position 99 gets no context menu items; a Share item carrying 99 as its id toasts the
        // error and starts no activity.
        screen.onCreateItemContextMenu(menu, 99);
        assertEquals(0, menu.size());
        assertTrue(screen.onContextItemSelected(menu.add(4, 99, 0, "Share")));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
