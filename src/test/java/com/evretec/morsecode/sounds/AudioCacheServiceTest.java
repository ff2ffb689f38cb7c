/*
 * Robolectric tests of the cache service and its helper services. They cover downloads from a
 * loopback HTTP server, cancelling, deleting, saving, loading and merging cache files, the offline
 * case, results for a file that is no longer open, and eviction past capacity. Robolectric only
 * records started services, so tests pull each intent with nextStarted, call onHandleIntent on a
 * freshly built service and then idle the main looper to deliver broadcasts. setUp serves three
 * paths on a free port, and stop destroys every controller a test built and shuts the server down.
 */
package com.evretec.morsecode.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evretec.morsecode.sounds.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the tests join to the extra and action names the services read, for example X
     * + "FROM_URI" and A + "DOWNLOAD".
     */
    private static final String X = "com.evretec.morsecode.sounds.extra.";
    private static final String A = "com.evretec.morsecode.sounds.AudioCache.action.";
    /**
     * No test ever fetches these two URLs; they only serve as cache keys.
     */
    private static final String U1 = "http://a/1.mp3", U2 = "http://a/2.mp3";
    /**
     * 3000 zero bytes served as /tone.mp3 and compared byte for byte with the downloaded file.
     */
    private static final byte[] TONE = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller a test builds, so that stop() can destroy each one afterwards.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    /**
     * Opened by the first piece of /slow.mp3, so the cancel test knows the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        HostServices.newProcess();

        // Port 0 takes any free port, which url() reads back, and a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length, so the client sees a complete body of exactly 3000 bytes.
            ex.sendResponseHeaders(200, TONE.length);
            ex.getResponseBody().write(TONE);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            // A 200 answer whose content type is HTML rather than audio.
            byte[] html = "<html>moved</html>".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        // 1 MB in 1 KB pieces every 20 ms: far longer than the test waits.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 1 MiB: 1024 pieces of 1024 bytes, about 20 s at 20 ms each.
            ex.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // Only the first call has any effect; later calls leave the latch at zero.
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // Each exchange gets its own pool thread, so the slow handler does not hold up other
        // requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void stop() {
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy(); // unregisters its receivers
        }
        server.stop(0);
        // shutdownNow interrupts a slow handler that is still sleeping, which ends its loop.
        executor.shutdownNow();
    }

    @Test
    public void downloadAndPlayFromScreen_landsInCacheFolder_playsFileInScreensService_thenDeleteRemovesFile() throws Exception {
        // Every source reports 100 ms, so the player can prepare and start the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Built before the activity, so the screen has services to bind when it starts.
        HostServices host = new HostServices(app);
        AudioCacheService service = host.cache;
        Audio366376 activity = Robolectric.buildActivity(Audio366376.class).setup().get();
        String uri = url("/tone.mp3");
        // Adds a remote item to the screen's own playlist through its private field, then
        // refreshes the adapter so that a row exists for it.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(uri, "Tone", "", AudioItem.Type.REMOTE));
        activity.recyclerView.getAdapter().notifyDataSetChanged();
        idle();
        // Drops the launch intents so that the next ones read come from the long press.
        shadowOf(app).clearStartedServices();

        // The group 11 item on the new last row starts a FileDownloader, which runDownloader runs
        // to the end.
        activity.onContextItemSelected(longPressItem(activity, playlist.size() - 1, 11));
        runDownloader(nextStarted(FileDownloader.class));

        File file = new File(service.getItemPath(uri));
        // The file sits directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
        // The screen's playback service is sent the local file rather than the URL.
        assertPlaysFile(host.player, file);
        // The download's foreground notification has been taken down.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Once downloaded, the same item plays the file at once and leaves no notification up
        activity.onContextItemSelected(longPressItem(activity, playlist.size() - 1, 11));
        assertPlaysFile(host.player, file);
        assertTrue(shadowOf(service).isForegroundStopped());

        service.updateItem(uri, 0); // the "reset" item; the kept file still counts as downloaded
        assertEquals(CacheStatus.NONE, service.getItem(uri).status);
        // DELETE goes straight to onStartCommand, and waitFor lets the removal finish after the
        // call returns.
        service.onStartCommand(new Intent(A + "DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        waitFor(() -> !file.exists() && !service.isItemDownloaded(uri));
    }

    @Test
    @Config(shadows = Offline.class)
    public void offline_downloadIsRefusedWithoutNotification_deleteStillRemovesFile() throws Exception {
        // Created without a start intent; switchCache then opens the shared file by hand.
        AudioCacheService service = startCache(null).get();
        service.switchCache("audio_cache.dat", false);
        File file = new File(app.getCacheDir(), "1.mp3");
        Files.write(file.toPath(), TONE);
        // A file that is already on disk is recorded as U1's path and marked DOWNLOADED, so the
        // delete has something to remove.
        service.cache.setPath(U1, file.getPath());
        service.setItemStatus(U1, CacheStatus.DOWNLOADED);

        // With the Offline shadow in place requestDownload returns false, and no foreground
        // notification is posted.
        assertFalse(service.requestDownload(U2));
        assertEquals(null, shadowOf(service).getLastForegroundNotification());

        // Deleting needs no network, so it still removes the file.
        service.onStartCommand(new Intent(A + "DELETE").putExtra(X + "FROM_URI", U1), 0, 2);
        waitFor(() -> !file.exists() && !service.isItemDownloaded(U1));
    }

    @Test
    public void loadCacheOfAnotherFile_isReported_andCanBeLoadedAgain() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus(U2, CacheStatus.DOWNLOADED);
        // Written to disk first, so that the loader reads a real file.
        AudioCacheSaver.write(app, "other.dat", other);
        AudioCacheService service = startCache(null).get();
        service.switchCache("audio_cache.dat", false);
        List<String> loaded = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra(X + "FILENAME"));
            }
        };
        IntentFilter filter = new IntentFilter("com.evretec.morsecode.sounds.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Loaded twice, to show that a file already loaded is loaded again and reported each time.
        for (int i = 0; i < 2; i++) {
            shadowOf(app).clearStartedServices();
            // LOAD_CACHE starts an AudioCacheLoader, which the next line pulls and runs by hand.
            service.onStartCommand(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "other.dat"), 0, 2);
            Intent load = nextStarted(AudioCacheLoader.class);
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
            idle();
        }

        // One LOADED broadcast per load, each one naming the file.
        assertEquals(List.of("other.dat", "other.dat"), loaded);
        assertTrue(AudioCacheService.getCacheMap("other.dat").isDownloaded(U2));
        // Loading another file leaves the service's open file unchanged.
        assertEquals("audio_cache.dat", service.currentFile);
    }

    @Test
    public void htmlAnswer_endsInError_withoutFile() throws Exception {
        String uri = url("/page.mp3");
        // Started with DOWNLOAD, which starts the FileDownloader pulled on the next step.
        AudioCacheService service = startCache(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri)).get();

        runDownloader(nextStarted(FileDownloader.class));

        assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
        // No file is left at the item's path.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancel_stopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = startCache(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri)).get();
        Intent download = nextStarted(FileDownloader.class);
        // Both intents go through onStartCommand, as the host delivers them: the download runs on
        // the service's worker thread and the CANCEL arrives on the main thread meanwhile.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download)
                .create().startCommand(0, 1);
        controllers.add(downloader);
        // Waits up to 10 s for the first piece, so that the cancel meets a download in progress.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // As the activity's "cancel download" item builds it.
        downloader.withIntent(new Intent("com.evretec.morsecode.sounds.FileDownloader.action.CANCEL", null,
                app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFile)).startCommand(0, 2);

        // Polls until the cache entry turns CANCELLED.
        waitFor(() -> service.getItem(uri).status == CacheStatus.CANCELLED);
        // TO_PATH is the destination that the service chose; neither that file nor its .part file
        // may remain.
        String path = download.getStringExtra(X + "TO_PATH");
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void saveCache_thenLoadInNewService_restoresEntries() throws Exception {
        ServiceController<AudioCacheService> firstController = startCache(null);
        AudioCacheService first = firstController.get();
        first.switchCache("saved.dat", false);
        // One entry gets a path, size, retained flag and status, and the other gets only a status,
        // so the test can see each of them survive.
        first.cache.setPath(U1, "/cache/1.mp3");
        first.setItemSize(U1, 42);
        first.setItemRetained(U1, true);
        first.setItemStatus(U1, CacheStatus.DOWNLOADED);
        first.setItemStatus(U2, CacheStatus.QUEUED);

        // SAVE_CACHE starts an AudioCacheSaver, run by hand so it writes saved.dat.
        first.onStartCommand(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 2);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();

        // A new process starts with an empty registry; the activity's bind opens the file.
        controllers.remove(firstController);
        // Removed from the list before it is destroyed, so stop() does not destroy it a second
        // time; registering null then empties the registry entry, so the second service has to
        // read the file.
        firstController.destroy();
        AudioCacheService.registerCache("saved.dat", null);
        shadowOf(app).clearStartedServices();
        AudioCacheService second = startCache(null).get();
        // Opening saved.dat with nothing registered starts an AudioCacheLoader.
        second.switchCache("saved.dat", false);
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();

        CacheItem item = second.getItem(U1);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertEquals(42, item.size);
        assertEquals("/cache/1.mp3", item.path);
        // fileName comes back as the last segment of the saved path, even though it was never set.
        assertEquals("1.mp3", item.fileName);
        assertEquals(CacheStatus.QUEUED, second.getItem(U2).status);
    }

    @Test
    public void activityCacheFile_isMergedOnce_andDeleted() throws Exception {
        AudioCacheService service = startCache(null).get();
        service.switchCache("audio_cache.dat", true);
        service.setItemStatus(U1, CacheStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath(U2, "/cache/2.mp3");
        other.setStatus(U2, CacheStatus.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio366376_cache.dat", other);
        // Before the loader runs, no merge is recorded for the screen's file.
        assertFalse(AudioCacheService.isMergePending(service, "Audio366376_cache.dat"));

        // As the activity starts it once the cache service is bound.
        Intent merge = new Intent(service, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "Audio366376_cache.dat").putExtra(X + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        // The loader deletes the merged file, so its absence shows that the merge has finished.
        waitFor(() -> !app.getFileStreamPath("Audio366376_cache.dat").exists());

        // U2 comes in from the screen's file, U1 keeps its QUEUED status, and the merge is now
        // recorded so that it is not repeated.
        assertTrue(service.isItemDownloaded(U2));
        assertEquals(CacheStatus.QUEUED, service.getItem(U1).status);
        assertTrue(AudioCacheService.isMergePending(service, "Audio366376_cache.dat"));
    }

    @Test
    public void downloadForFileNoLongerOpen_isRecordedByUpdater() throws Exception {
        String uri = url("/tone.mp3");
        AudioCacheService service = startCache(null).get();
        service.switchCache("old.dat", false);
        // DOWNLOAD sent while old.dat is open starts a FileDownloader whose result belongs to
        // old.dat.
        service.onStartCommand(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 2);
        Intent download = nextStarted(FileDownloader.class);
        // The activity's bind moves the service to another file before the download ends.
        service.saveCache("old.dat");
        service.closeFile("old.dat");
        service.switchCache("new.dat", false);

        runDownloader(download);
        // With old.dat no longer open, the download's outcome goes to an AudioCacheUpdater, which
        // writes it into that file.
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        // Read straight from disk: the entry is DOWNLOADED and retained and its file exists, while
        // the open new.dat has no entry for it.
        CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("old.dat")).getItem(uri);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertTrue(new File(item.path).exists());
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void pastCapacity_oldestEntryFileIsDeleted_andCallbackTold() throws IOException {
        List<String> told = new ArrayList<>();
        // Capacity 2, with a callback that records each URL together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> told.add(url + " " + deleted));
        File oldest = new File(app.getCacheDir(), "1.mp3");
        File next = new File(app.getCacheDir(), "2.mp3");
        Files.write(oldest.toPath(), TONE);
        Files.write(next.toPath(), TONE);
        map.setPath(U1, oldest.getPath());
        map.setPath(U2, next.getPath());

        // A third key takes the map past two entries, so the oldest, U1, is evicted and its file
        // deleted, while U2 and its file stay.
        map.setStatus("http://a/3.mp3", CacheStatus.QUEUED);

        assertFalse(oldest.exists());
        assertTrue(next.exists());
        assertFalse(map.contains(U1));
        // The callback fired once, for U1 only.
        assertEquals(Collections.singletonList(U1 + " true"), told);
    }

    /** A device with no network. */
    @Implements(NetworkChecker.class)
    public static class Offline {
        @Implementation
        protected static boolean isOnline() {
            return false;
        }
    }

    /** The host runs the autoplay intent: the screen's playback service plays file. */
    private void assertPlaysFile(AudioService player, File file) {
        // Delivers the next SoundboardService intent to the playback service's onStartCommand,
        // then checks that the player's data source is the file's path and that it has STARTED.
        player.onStartCommand(nextStarted(SoundboardService.class), 0, 1);
        idle();
        // Reads the playback service's private MediaPlayer field named player.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
    }

    /** The item of that group in the menu that a long press on row pos builds. */
    private static MenuItem longPressItem(Audio366376 activity, int pos, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Scrolled and laid out first, since only a bound row has a view holder to long-press.
        activity.recyclerView.scrollToPosition(pos);
        idle();
        activity.recyclerView.findViewHolderForAdapterPosition(pos).itemView.createContextMenu(menu);
        // Returns the first item in the group; the return after fail() is never reached, since
        // fail throws.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        fail("no item " + group);
        return null;
    }

    private String url(String path) {
        // Uses the loopback address as text with the port the server picked, so no host name
        // lookup is needed.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    // Creates the cache service, and starts it with intent when there is one.
    private ServiceController<AudioCacheService> startCache(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        // Without an intent the service is only created, and tests then call its methods directly.
        return (intent != null) ? controller.startCommand(0, 1) : controller;
    }

    // Runs FileDownloader's worker step for the intent given, then delivers its broadcasts.
    private static void runDownloader(Intent intent) {
        // Runs the download on the calling thread, so it has finished by the time this returns.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // Pops started intents until one targets cls, discarding the ones before it, and fails if
        // none does.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail("no " + cls.getSimpleName() + " started");
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Delivers main-thread work (broadcasts, AsyncTask results) until done holds, for up to 10 s.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked right after each idle, so work that idle delivered counts; the
        // deadline is checked only while the condition is still false.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
