/*
 * Tests AudioCacheService under Robolectric against a local AudioHostServer that serves a
 * 200,000-byte file and an HTML page from a temporary folder. Each test starts with the service
 * bound and audio_cache.dat selected, then calls its methods or sends it intents. The pump loop
 * idles every looper and hands each started-service intent either to one controller per
 * downloader, saver, loader or updater class, or to a list of other services. The service's local
 * broadcasts collect in received and are read back by action through last. tearDown undoes the
 * shared state (receiver, controllers, kept cache maps, server) so tests don't affect one another.
 */
package com.obvavik.mohamedtablawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import audiohost.AudioHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The cache file that bindService selects and that the tests reread with AudioCacheMap.load.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Broadcast action prefix; last() matches PREFIX plus a short name such as "DOWNLOADED".
     */
    private static final String PREFIX = "com.obvavik.mohamedtablawi.AudioCache.broadcast.";
    /**
     * Filled below with i * 7 cut to a byte, so a byte-for-byte compare catches a shifted or
     * truncated copy: index 37 gives 259, stored as 3.
     */
    private static final byte[] TONE = new byte[200_000];

    static {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) (i * 7);
        }
    }

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so served files never carry
     * over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated intents reach the same instance, as they
     * would on a device.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /** The cache service's broadcasts, and the other services the code started. */
    private final List<Intent> received = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Appends every matching broadcast in arrival order; last() relies on that order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioHostServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised for each delivered command, so every startCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their results are in place when pump
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Files.write(new File(folder.getRoot(), "tone.mp3").toPath(), TONE);
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
        // Port 0 lets the system pick a free port; server.url builds URLs with it.
        server = new AudioHostServer(folder.getRoot(), 0).start();
        IntentFilter filter = new IntentFilter();
        // One action for each broadcast the tests read; a broadcast with any other action never
        // reaches received.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + name);
        }
        // A filter matches only intents whose categories it lists, so broadcasts carrying the
        // default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bindService();
        // Drops the broadcasts from the initial load so that each test sees only its own.
        received.clear();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so every receiver leaves it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<?> started : running.values()) {
            started.destroy();
        }
        // Passes null to putCacheMap for every file name the tests use, so the next test doesn't
        // find a map kept from this one.
        for (String name : new String[] {CACHE, "other.dat", "older.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        server.streamFile = null;
        server.stop();
    }

    /** Creates and binds the service, and selects the cache file as the Audio screen does. */
    private void bindService() {
        // The service is created and bound by a direct onBind call; it is never started here.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder's serviceReference yields the service instance, which the tests call
        // directly.
        service = (AudioCacheService) binder.serviceReference.get();
        service.selectFile(CACHE);
        // Pumps so the selected file has finished loading before the test begins.
        pump();
    }

    /**
     * Delivers a started cache service's intent to its one instance, which is created on first
     * use. Other services are only recorded.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Only class names ending in the four cache worker names go to a controller; the play
        // intent for AudioService, for example, is only recorded.
        if (!name.matches(".*\\.(FileDownloader|AudioCacheSaver|AudioCacheLoader|AudioCacheUpdater)")) {
            otherServices.add(intent);
            return;
        }
        ServiceController started = running.get(name);
        if (started == null) {
            try {
                // Raw types, because the class is known only by its name at run time; the
                // controller is created on the first intent and kept in running.
                started = Robolectric.buildService((Class) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, started);
        }
        // withIntent replaces the intent the controller delivers, so each command sees its own
        // extras.
        started.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs every started service and every looper until nothing is left to do. */
    private void pump() {
        // Starting a service can queue more looper work and more service starts, so the loop
        // repeats until no service intent is waiting and the main looper is idle.
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * Scans from the end, so it returns the newest broadcast with that action, or null if none was
     * sent, which the tests check with assertNull.
     */
    private Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((PREFIX + name).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times, 5 ms apart, about 5 seconds, then returns without failing; the
        // assertions that follow catch a timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
    }

    /**
     * A PendingIntent for the player's PLAY action; the download test expects it to come back as a
     * started AudioService intent.
     */
    private PendingIntent playIntent() {
        Intent play = new Intent("com.obvavik.mohamedtablawi.audio.action.PLAY")
                .setClassName(app, "com.obvavik.mohamedtablawi.AudioService");
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri = server.url("tone.mp3");
        // A request for a file not yet cached is accepted and returns true.
        assertTrue(service.download(uri, false, true, playIntent()));
        pump();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.keepAlways);
        // The cached file keeps the URL's .mp3 extension, and its bytes match TONE exactly.
        assertTrue(item.fileName.endsWith(".mp3"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getCachedPath(uri)).toPath()));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals("com.obvavik.mohamedtablawi.audio.action.PLAY", otherServices.get(0).getAction());
        // The drained downloads leave the foreground and save the cache.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reads the saved map back from disk, not from memory, to prove the save happened.
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, AudioCacheMap.load(app, CACHE).getItem(uri).status);

        // A second request for the file finds it cached.
        assertTrue(service.download(uri, false, false, null));
        pump();
        assertEquals(service.getCachedPath(uri), last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // After the second request, which found the file cached, the item reads READY rather than
        // DOWNLOADED.
        assertEquals(CacheItem.ItemStatus.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndItsProgressNotification() throws Exception {
        // The tone goes out every 25 ms.
        server.bitrate = 64_000;
        server.streamFile = "tone.mp3";
        // Requesting "stream" makes the server send streamFile at the set bitrate, so the download
        // stays running long enough to be seen in progress.
        String uri = server.url("stream");
        service.download(uri, false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the one downloader intent is delivered here; pump would wait for the whole stream,
        // while the downloader's worker thread must keep running as the test goes on.
        start(shadowOf(app).getNextStartedService());
        File file = new File(service.getCachedPath(uri));
        // Waits until half the tone, 100,000 of its 200,000 bytes, is on disk.
        waitFor(() -> file.length() >= 100_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getCacheItem(uri).status);
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The progress notification names the file being written and shows progress above zero.
        assertEquals(file.getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        // The cancel reaches the downloader while its worker thread is busy.
        service.cancelDownload(uri);
        // The cancel intent goes to the same downloader instance through running, while its worker
        // thread is still writing.
        start(shadowOf(app).getNextStartedService());
        waitFor(() -> !file.exists());
        server.streamFile = null;
        pump();
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(file.exists());
        // No DOWNLOADED broadcast was sent for the cancelled file.
        assertNull(last("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        String uri = server.url("tone.mp3");
        service.startDownload(uri);
        pump();
        String path = service.getCachedPath(uri);

        // The delete goes as a start command to the bound service, carrying the URI in
        // EXTRA_FROM_URI.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1);
        pump();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.getCacheItem(uri).keepAlways);
        // Deleting clears keepAlways and leaves the item READY rather than removing it.
        assertEquals(CacheItem.ItemStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void savedCacheIsLoadedByTheNextService() {
        String uri = "http://localhost/a.mp3";
        // Distinct size, status and position, checked again after the reload below.
        service.setItemSizeAndStatus(uri, 5, CacheItem.ItemStatus.PAUSED);
        service.setCachedPosition(uri, 1234);
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        pump();
        assertEquals(CACHE, last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        controller.destroy();
        // Drops the map kept under CACHE, so the new service has to read what was saved to the
        // file.
        AudioCacheService.putCacheMap(CACHE, null);
        // An entry made before the first file is selected is kept beside the loaded ones.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Set before any file is selected; the load that follows must keep it next to the loaded
        // entries.
        service.setItemStatus("http://localhost/b.mp3", CacheItem.ItemStatus.STOPPED);
        service.selectFile(CACHE);
        pump();
        assertEquals(CacheItem.ItemStatus.STOPPED, service.getCacheItem("http://localhost/b.mp3").status);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.ItemStatus.PAUSED, item.status);
        assertEquals(5, item.size);
        assertEquals(1234, item.position);
        assertEquals(CACHE, last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void loadCacheMergesAnOlderCacheFileAndMarksItNotFound() throws Exception {
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setStatus("http://localhost/old.mp3", CacheItem.ItemStatus.STOPPED);
        // Written to the app's files directory as older.dat.
        older.save(app, "older.dat");
        service.setItemStatus("http://localhost/new.mp3", CacheItem.ItemStatus.PAUSED);

        // Loading merges older.dat's entries into the selected CACHE map, keeping existing ones,
        // then deletes older.dat and its kept map.
        service.loadCache("older.dat");
        pump();
        assertEquals(CacheItem.ItemStatus.STOPPED, service.getCacheItem("http://localhost/old.mp3").status);
        assertEquals(CacheItem.ItemStatus.PAUSED, service.getCacheItem("http://localhost/new.mp3").status);
        assertFalse(app.getFileStreamPath("older.dat").exists());
        assertNull(AudioCacheService.getCacheMap("older.dat"));
        assertTrue(AudioCacheService.getCacheMap(CACHE).contains("http://localhost/old.mp3"));

        // The file is gone now, so a second load starts no worker service.
        service.loadCache("older.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String uri = server.url("tone.mp3");
        service.download(uri, false, true, playIntent());
        // Selecting another file before pump means the download finishes after the selection
        // changed: the item ends up in audio_cache.dat on disk, not in the current map.
        service.selectFile("other.dat");
        pump();

        assertFalse(service.containsItem(uri));
        CacheItem item = AudioCacheMap.load(app, CACHE).getItem(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.keepAlways);
        String path = last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(new File(path).getName(), item.fileName);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        // Only the play intent was recorded, once.
        assertEquals(1, otherServices.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndServerErrorFailTheDownload() {
        String page = server.url("page.html");
        String missing = server.url("missing.mp3");
        service.startDownload(page);
        pump();
        // An HTML page is refused with a message naming its type, and a missing file fails with
        // the server's 404.
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(page, last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
        service.startDownload(missing);
        pump();
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));

        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheItem.ItemStatus.ERROR, service.getCacheItem(uri).status);
            // Neither failure leaves a file at its cached path.
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void missingCacheFilesAreReportedOrMarkedNotFound() {
        // A load intent that names no file ends in an ERROR broadcast.
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)).startCommand(0, 1);
        pump();
        assertEquals("", last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));

        received.clear();
        // A named file that doesn't exist sends no broadcast; the second load then starts no
        // service, as the file is marked not found.
        service.loadCache("gone.dat");
        pump();
        assertTrue(received.isEmpty());
        service.loadCache("gone.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
