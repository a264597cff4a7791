/*
 * Tests the Audio295024 screen's row actions under Robolectric: track details dialogs, ringtone,
 * notification and alarm sounds, and cache actions. Each test launches the screen through a
 * RobolectricHost, against a server on the default port that serves the app's audio assets and
 * streams track1.wav. choose builds the row's real context menu from the laid-out list for groups
 * up to 10, makes a bare menu item for groups above 10, then pumps the host. AsyncTasks run inline
 * unless a test swaps the executor, and every asset descriptor maps to one metadata key, so tags
 * can be preset. tearDown destroys the host, stops the server and resets that mapping.
 */
package com.obvavik.mohamedtablawi;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import audiohost.AudioHostServer;

/**
 * Track details, ringtones and cache actions, chosen from the Audio screen's row context menu.
 * Rows: 0 an asset, 3 a remote file, 4 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenDetailsTest {
    /**
     * Robolectric's activity prepares a managed dialog only when it creates it, removes it without
     * dismissing it and keeps none across a recreate: Android's own code does all three here. It is
     * the shadow of every test (robolectric.properties), so that all share one sandbox.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands for.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's Direct call runs Activity's own showDialog, skipping Robolectric's
            // shadow, so managed dialogs behave as on a device.
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, activity).removeDialog(id);
        }

        /**
         * Methods marked Direct call the real Activity implementation, not the shadow's.
         */
        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    /**
     * Row 3's URL; it keys the remote file's preset tags and its cache entry.
     */
    private static final String REMOTE = "http://localhost:8765/track2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Relative to the module directory, where the tests run.
     */
    private final File folder = new File("src/main/assets/audio");
    private RobolectricHost host;
    private AudioHostServer server;
    private ActivityController<Audio295024> controller;
    private Audio295024 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric keys an asset's tags by its descriptor object: every asset has the same ones here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = new RobolectricHost();
        server = PlaybackTestSupport.serveOnDefaultPort(folder);
        server.streamFile = "track1.wav";
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
        DataSource.reset();
    }

    private void launch() {
        // setup takes the screen through create, start, resume and visible; the pump lets its
        // services connect.
        controller = Robolectric.buildActivity(Audio295024.class).setup();
        screen = controller.get();
        host.pump();
    }

    private void recreate() {
        // recreate saves state, destroys the activity and builds a new one, so screen must be read
        // again.
        controller.recreate();
        screen = controller.get();
        host.pump();
    }

    /** The row's context menu item of the group, or null when the menu has none. */
    private MenuItem item(int group, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Rows only exist as children once the list is measured and laid out.
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        // Returns the first item in the group; tests use a null result to check that an item is
        // hidden.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The row menu offers no cache actions: they come as items of groups 11 to 19 with the row as id. */
    private static MenuItem cacheItem(int group, int row) {
        // The item id carries the row, so choose(12, 3) gives id 3 in group 12.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void choose(int group, int row) {
        // Groups above 10 are cache actions, sent as bare items; the rest come from the row's real
        // menu.
        screen.onContextItemSelected(group > 10 ? cacheItem(group, row) : item(group, row));
        host.pump();
    }

    /** The details dialog's title and shown sections. */
    private String details() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            // Visible fields join in a fixed order, each followed by "|", and hidden ones are
            // skipped: title, artist, year and description give "Low tone|Artist|2020|One second
            // at 440 Hz|".
            text += field.getVisibility() == View.VISIBLE ? field.getText() + "|" : "";
        }
        return text;
    }

    private String info(int row) {
        // Group 6 is the track info action.
        choose(6, row);
        return details();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsARemoteFilesTagsAndTheLiveStreamsFigures() {
        // Tags keyed by "asset" apply to every asset; the album is keyed by the remote file's URL.
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Album");
        launch();
        // Selected directly rather than through choose, so the progress dialog can be checked
        // before the pump that finishes the fetch.
        screen.onContextItemSelected(item(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.pump();

        assertFalse(progress.isShowing());
        assertEquals("Low tone|Artist|2020|One second at 440 Hz|", details());
        assertEquals("Middle tone (remote)|Album|The middle tone, downloaded|", info(3));
        // Row 4's details carry the stream's title and current file, separated by a blank line,
        // plus the server's listener figures.
        assertEquals("Loopback radio\n\ntrack1.wav|Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: 32\nBitrate: 128 kbps|A live stream|", info(4));
    }

    @Test
    public void trackInfoFailuresCancelAndNothingPending() throws Exception {
        launch();
        // The fetch is still waiting when its progress dialog is cancelled.
        List<Runnable> waiting = new ArrayList<>();
        // The executor collects tasks without running them, so the fetch is still waiting when the
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        screen.onContextItemSelected(item(6, 3));
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        // The cancel reaches the waiting FutureTask and clears the screen's infoTask.
        assertTrue(((FutureTask<?>) waiting.get(0)).isCancelled());
        assertNull(screen.infoTask);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // A progress dialog shown with nothing pending, as Android may restore one, ends in a toast.
        screen.showDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
        host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // An asset missing from the install.
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        // Assets are looked up in a folder that doesn't exist, so the details fall back to the
        // playlist title and description.
        playlist.folder = "gone";
        assertEquals("Low tone|One second at 440 Hz|", info(0));

        // A Shoutcast server that is down, then back: its failed page is remembered.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The port is free but closed, so a request to it is refused.
        socket.close();
        String stream = "http://localhost:" + socket.getLocalPort() + "/stream";
        playlist.get(4).uri = stream;
        assertEquals("Loopback radio|A live stream|", info(4));
        // The failed stream URL is kept on the screen.
        assertEquals(stream, screen.lastFailedStreamUri);
        AudioHostServer back = new AudioHostServer(folder, socket.getLocalPort()).start();
        back.streamFile = "track1.wav";
        try {
            // A server now listens on that port, yet the details still lack the figures, because
            // the failed page is remembered.
            assertEquals("Loopback radio|A live stream|", info(4));
        } finally {
            back.stop();
        }
    }

    @Test
    public void detailsAndAPendingRequestSurviveARecreate() {
        launch();
        String live = info(4);
        recreate();
        // The shown details dialog is restored unchanged after the recreate.
        assertEquals(live, details());

        screen.onContextItemSelected(item(6, 3));
        recreate();
        // A request still pending at the recreate completes on the new screen; no album was set in
        // this test, so none shows.
        assertEquals("Middle tone (remote)|The middle tone, downloaded|", details());
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    private Uri defaultSound(int type) {
        // Null when no default sound of that type has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void alarmIsSetAfterTheSettingsScreenAndTheStoragePermission() {
        // Write settings are denied, so setting a sound first asks to open the settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        // Group 3 is the alarm action, here for row 1.
        choose(3, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.obvavik.mohamedtablawi", settings.getDataString());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Back from settings now allowed, the screen asks for storage permission with request code
        // 3.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The test grants the permission and delivers the result callback itself.
        screen.onRequestPermissionsResult(3, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();

        Cursor row = app.getContentResolver().query(defaultSound(RingtoneManager.TYPE_ALARM),
                new String[] {MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        // The default alarm points at a row titled "Middle tone" with IS_ALARM set to 1.
        assertEquals("Middle tone 1", row.getString(0) + " " + row.getInt(1));
        row.close();
    }

    @Test
    public void ringtoneRequestsThatAreDeclinedOrRefused() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        // Group 1 is the ringtone action; declining starts no settings screen.
        choose(1, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Back from the settings screen still not allowed: no storage request follows.
        choose(2, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        // Still denied after returning from settings, so no storage request follows.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With a rationale due, the screen explains first; declining that dialog requests nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        choose(2, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.pump();
        // A denied storage permission leaves no notification sound set.
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(2, 4);
        // Row 4, the live stream, is refused as a sound.
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        // Without mounted storage the alarm can't be set.
        assertEquals("Unable to set the alarm: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A device with no phone shows no ringtone item; forcing the action through a bare item
        // ends in a toast.
        assertNull(item(1, 0));
        screen.onContextItemSelected(cacheItem(1, 0));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        // None of the refused requests set a ringtone or alarm.
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        choose(2, 0);
        // With permission granted and storage mounted, the notification sound is set.
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    /** The remote file's row: download (12), delete (19), download to play (11). */
    private void downloadDeleteAndAutoplay(AudioCacheService cache, AudioService player) {
        choose(12, 3);
        // After the download, row 3's file exists at its cached path.
        File file = new File(cache.getCachedPath(REMOTE));
        assertTrue(file.exists());
        choose(19, 3);
        assertFalse(file.exists());
        choose(11, 3);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getCacheItem(REMOTE).status);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // The autoplay download leaves the player playing row 3.
        assertEquals(3, player.getPlaylist().currentIndex());
    }

    @Test
    public void cacheActionsReachTheBoundCacheService() {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        downloadDeleteAndAutoplay(cache, player);
        // Moves the main looper's clock ahead 300 ms while the track plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        choose(16, 3);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        cache.setCachedPosition(REMOTE, 300);
        choose(18, 3);
        // Group 18 sets both the player's position and the cached position back to 0.
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getCacheItem(REMOTE).position);
        choose(15, 3);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        choose(17, 3);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());

        // The file goes while the screen is away: the sync on its return drops the keep flag.
        assertTrue(cache.getCacheItem(REMOTE).keepAlways);
        // The file is removed behind the cache's back.
        new File(cache.getCachedPath(REMOTE)).delete();
        controller.pause().stop();
        // Stopping the screen unbinds both service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().resume();
        host.pump();
        // On return the screen syncs with the cache, which drops keepAlways for the missing file.
        assertFalse(cache.getCacheItem(REMOTE).keepAlways);

        // The cancel comes while the download waits in the downloader's queue.
        String other = player.getPlaylist().uriAt(5);
        screen.onContextItemSelected(cacheItem(12, 5));
        screen.onContextItemSelected(cacheItem(13, 5));
        // The download intent is taken off the queue, so the cancel runs first; it is then started
        // again and ends CANCELLED with no file.
        Intent download = shadowOf(app).getNextStartedService();
        host.pump();
        app.startService(download);
        host.pump();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getCacheItem(other).status);
        assertFalse(new File(cache.getCachedPath(other)).exists());
    }

    @Test
    public void cacheActionsGoAsIntentsWhileTheCacheServiceIsNotBound() {
        // Binding to the cache service fails, so the screen must send its actions as intents; the
        // same assertions still hold.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        launch();
        downloadDeleteAndAutoplay(host.service(AudioCacheService.class), host.service(AudioService.class));
    }
}
