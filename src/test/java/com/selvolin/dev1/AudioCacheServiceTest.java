/*
 * Tests the audio cache service through its binder and its start-command actions, with downloads
 * served by a local HTTP server whose replies depend on words in the request path. Each test asks
 * for work, then `run` takes the next service the app started and runs it from that intent as the
 * device would. `await` and `waitFor` idle the main looper until an expected broadcast arrives.
 * All broadcasts land in the shared `received` list, and the last progress notification is kept in
 * `progress`. Two latches hold a "slow" transfer part way so that cancelling can be tested while
 * it runs.
 */
package com.selvolin.dev1;

import static com.selvolin.dev1.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * String prefixes that tests join to short names to build extra keys, broadcast actions and
     * service actions; U names a host under the reserved .invalid domain, so it is only tracked
     * and never fetched.
     */
    static final String X = "com.selvolin.dev1.extra.", B = "com.selvolin.dev1.AudioCache.broadcast.",
            A = "com.selvolin.dev1.AudioCache.action.", FD = "com.selvolin.dev1.FileDownloader.broadcast.",
            PLAY = "com.selvolin.dev1.test.PLAY", U = "http://example.invalid/a/one.ogg";
    /**
     * Every reply declares and sends this many bytes, so the downloaded file's length and the
     * final progress are both checked against 100000.
     */
    static final int SIZE = 100000;
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCacheApi api;
    HttpServer server;
    String base;
    /**
     * Broadcasts are kept in arrival order; `waitFor` removes the one it returns, so a second wait
     * for the same action needs a second broadcast.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * The server counts `slowStarted` down after the first 1000 bytes of a slow reply, then holds
     * until `release`; tearDown releases it, so a handler never waits out its 20 seconds after a
     * test.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1), release = new CountDownLatch(1);
    Notification progress;
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if ((FD + "PROGRESS").equals(intent.getAction())) {
                // The notification is read at the moment of each progress broadcast, so after a
                // download this holds its state at the last progress report.
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which `base` reads back once the server is
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a handler that is blocked on `release` run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path containing "html" gets a text/html reply, which the error test expects the
            // service to reject.
            exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path containing "missing" answers 404, yet still declares and sends a full body;
            // every other path answers 200.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SIZE);
            // Write failures, such as the client closing the connection after a cancel, are
            // swallowed, so the handler just ends.
            try (OutputStream out = exchange.getResponseBody()) {
                // For a slow reply, 1000 bytes are flushed so the client has begun reading before
                // `slowStarted` fires; the other 99000 bytes follow only after `release`.
                if (path.contains("slow")) {
                    out.write(new byte[1000]);
                    out.flush();
                    slowStarted.countDown();
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[SIZE - 1000]);
                } else {
                    out.write(new byte[SIZE]);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is only created here; tests call onStartCommand themselves when they need an
        // action.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The binder returned by onBind hands out the API object that most tests drive.
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "STATUS_CHANGE"}) {
            f.addAction(B + a);
        }
        f.addAction(FD + "PROGRESS");
        f.addAction(FD + "CANCELLED");
        f.addAction("com.selvolin.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, f);
    }

    @After
    public void tearDown() {
        // Releasing first lets a waiting slow handler finish before the server is stopped with no
        // grace delay.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Work done on other threads reaches the main looper, which runs only when idled. Up to
        // 2000 rounds of idling and a 5 ms sleep give about ten seconds before the assertion
        // fails.
        for (int n = 0; n < 2000 && !done.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first match in arrival order and leaves it in the list.
     */
    Intent find(String action) {
        for (Intent i : received) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** Waits for a broadcast with this action and takes it from the received ones. */
    Intent waitFor(String action) throws InterruptedException {
        await(() -> find(action) != null);
        Intent i = find(action);
        received.remove(i);
        return i;
    }

    /** Runs the next started service, which must be of this class, as the device would. */
    <T extends Service> ServiceController<T> run(Class<T> cls) throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The service is created and then started with flags 0 and start id 1; tests that send it
        // further commands use ids 2 and up.
        return Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    void downloadNow(String uri) throws InterruptedException {
        // download returns true when the request is accepted; the DOWNLOADED broadcast is consumed
        // here, so callers see only later ones.
        assertTrue(api.download(uri));
        run(FileDownloader.class);
        waitFor(B + "DOWNLOADED");
    }

    PendingIntent autoplay() {
        // played() later looks for a broadcast of this PLAY action among those the app sent, to
        // show that the service fired this intent.
        return PendingIntent.getBroadcast(app, 0, new Intent(PLAY), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean played() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PLAY.equals(i.getAction()));
    }

    AudioCacheMap stored(String fileName) throws Exception {
        // Reads a saved cache file into a fresh map, so tests check what was written to disk
        // rather than the service's memory.
        AudioCacheMap m = new AudioCacheMap(8, null);
        m.load(app, fileName);
        return m;
    }

    /**
     * No file of that name has been saved yet, so the started loader ends with an ERROR broadcast.
     * Clearing the list leaves only later broadcasts for the test.
     */
    void startCurrentFile(String fileName) throws InterruptedException {
        api.setCurrentFile(fileName);
        run(AudioCacheLoader.class);
        waitFor(B + "ERROR");
        received.clear();
    }

    @Test
    public void downloadActionFetchesFileWithProgressAndAutoplay() throws Exception {
        String uri = base + "/song.mp3";
        service.onStartCommand(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()), 0, 1);
        // The item is QUEUED as soon as the action is handled, before the downloader service runs.
        assertEquals(QUEUED, api.getItem(uri).status);
        run(FileDownloader.class);
        Intent done = waitFor(B + "DOWNLOADED");
        assertEquals(api.getFilePath(uri), done.getStringExtra(X + "TO_PATH"));
        assertNotNull(find(B + "DOWNLOADING"));
        assertEquals(DOWNLOADED, api.getItem(uri).status);
        assertTrue(api.isDownloaded(uri));
        assertEquals(SIZE, new File(api.getFilePath(uri)).length());
        // The temporary path is the final path plus ".part", and no temporary file remains once
        // the download succeeds.
        assertEquals(api.getFilePath(uri) + ".part", api.getTempPath(uri));
        assertFalse(new File(api.getTempPath(uri)).exists());
        // The last progress notification shows 100000 of 100000 bytes.
        assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(played());
    }

    @Test
    public void htmlReplyOrFailingStatusEndsInErrorWithoutFile() throws Exception {
        for (String uri : new String[]{base + "/html/page.mp3", base + "/missing.mp3"}) {
            assertTrue(api.download(uri));
            run(FileDownloader.class);
            String message = waitFor(B + "ERROR").getStringExtra(X + "FILE");
            // The error text in the FILE extra names the cause, either the text/html content type
            // or the 404 status.
            assertTrue(message, message.contains(uri.contains("html") ? "text/html" : "404"));
            assertEquals(ERROR, api.getItem(uri).status);
            assertFalse(api.isDownloaded(uri));
            assertFalse(new File(api.getFilePath(uri)).exists());
            assertFalse(new File(api.getTempPath(uri)).exists());
        }
    }

    @Test
    public void downloadedUriIsAlreadyInCacheUntilItsFileIsGone() throws Exception {
        String uri = base + "/song.mp3";
        downloadNow(uri);
        assertTrue(api.download(uri));
        // A second request for a downloaded URI only answers ALREADY_IN_CACHE with the file path:
        // the item is READY, no service is started and the service leaves the foreground.
        assertEquals(api.getFilePath(uri), waitFor(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(READY, api.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the file is deleted by hand, the same request downloads again. Because waitFor
        // removed the earlier ALREADY_IN_CACHE, the check below sees only new broadcasts.
        assertTrue(new File(api.getFilePath(uri)).delete());
        downloadNow(uri);
        assertTrue(new File(api.getFilePath(uri)).exists());
        assertNull(find(B + "ALREADY_IN_CACHE"));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String running = base + "/slow.mp3", queued = base + "/song.mp3";
        api.download(running);
        api.download(queued);
        // The slow URI was requested first, so the first start runs it; the queued one reaches the
        // same downloader as start id 2.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Cancelling only after bytes have flowed tests a download that is already running.
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
        api.cancelDownload(running);
        api.cancelDownload(queued);
        // Each cancel starts the downloader with a CANCEL action; these are delivered in order as
        // start ids 3 and 4.
        for (int id = 3; id <= 4; id++) {
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals("com.selvolin.dev1.FileDownloader.action.CANCEL", cancel.getAction());
            downloader.withIntent(cancel).startCommand(0, id);
        }
        release.countDown();
        // One CANCELLED broadcast is expected for each URI. No file or temporary file may remain,
        // and nothing reports DOWNLOADED.
        waitFor(FD + "CANCELLED");
        waitFor(FD + "CANCELLED");
        for (String uri : new String[]{running, queued}) {
            assertEquals(CANCELLED, api.getItem(uri).status);
            assertFalse(new File(api.getFilePath(uri)).exists());
            assertFalse(new File(api.getTempPath(uri)).exists());
        }
        assertNull(find(B + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFileByBinderAndAction() throws Exception {
        // The path is known before any download and matches the one later reported as deleted.
        String uri = base + "/song.mp3", path = api.getFilePath(uri);
        downloadNow(uri);
        assertTrue(api.deleteCached(uri));
        assertEquals(path, waitFor(B + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(uri));
        // A second delete finds nothing cached and returns false.
        assertFalse(api.deleteCached(uri));
        downloadNow(uri);
        // The same delete, this time as a start-command action with start id 2, reports the URI
        // rather than the path.
        service.onStartCommand(new Intent(A + "DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        assertEquals(uri, waitFor(B + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        // The service may be gone before the delete completes.
        downloadNow(uri);
        assertTrue(api.deleteCached(uri));
        controller.destroy();
        waitFor(B + "DELETED");
    }

    @Test
    public void setCurrentFileSavesOldAndLoadsNewMergingTrackedItems() throws Exception {
        String v = U + "v", x = U + "x";
        // The status is set before any cache file is loaded. After the failed load of first.cache,
        // U is still tracked.
        api.setItemStatus(U, QUEUED);
        startCurrentFile("first.cache");
        assertTrue(api.isTracked(U));
        AudioCacheMap second = new AudioCacheMap(8, null);
        second.setDownloaded(x, true);
        second.save(app, "second.cache");
        // Switching files saves the current one and then loads the new one; v is set between the
        // switch and the load.
        api.setCurrentFile("second.cache");
        api.setItemStatus(v, QUEUED);
        run(AudioCacheSaver.class);
        // The saver runs first and writes first.cache, which then holds U.
        assertEquals("first.cache", waitFor(B + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(stored("first.cache").contains(U));
        run(AudioCacheLoader.class);
        assertEquals("second.cache", waitFor(B + "LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isDownloaded(x));
        assertTrue(api.isTracked(v));
        // The load brings in x from second.cache and keeps v, which was set after the switch, but
        // drops U, which now belongs to first.cache.
        assertFalse(api.isTracked(U));
    }

    @Test
    public void saveAndLoadCacheActions() throws Exception {
        String x = U + "x";
        startCurrentFile("sl.cache");
        Intent ifChanged = new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        // With nothing changed since the load, an only-if-changed save starts no saver.
        service.onStartCommand(ifChanged, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        api.setItemStatus(U, QUEUED);
        service.onStartCommand(ifChanged, 0, 2);
        run(AudioCacheSaver.class);
        waitFor(B + "SAVED");
        // Right after a save with no new change, no saver is started.
        service.onStartCommand(ifChanged, 0, 3);
        assertNull(shadowOf(app).getNextStartedService());
        // An unconditional save request follows, then a short pause separates it from the status
        // change below.
        service.onStartCommand(new Intent(A + "SAVE_CACHE"), 0, 4);
        Thread.sleep(5);
        api.setItemStatus(U, DOWNLOADING);
        run(AudioCacheSaver.class);
        waitFor(B + "SAVED");
        // The change made while the save ran is still unsaved.
        service.onStartCommand(ifChanged, 0, 5);
        run(AudioCacheSaver.class);
        waitFor(B + "SAVED");
        // Another file's name saves the cache registered under it, not the current one.
        service.onStartCommand(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "sl-other.cache"), 0, 6);
        // No cache is registered under that name, so nothing is started.
        assertNull(shadowOf(app).getNextStartedService());
        // The saved file holds DOWNLOADING, so the saver wrote the later change. The file is then
        // edited on disk to add x, and LOAD_CACHE reads it back.
        AudioCacheMap m = stored("sl.cache");
        assertEquals(DOWNLOADING, m.getStatus(U));
        m.setDownloaded(x, true);
        m.save(app, "sl.cache");
        service.onStartCommand(new Intent(A + "LOAD_CACHE"), 0, 7);
        run(AudioCacheLoader.class);
        waitFor(B + "LOADED");
        assertTrue(api.isDownloaded(x));
    }

    @Test
    public void mergeAndDeleteTakesOtherFileOnceAndRemembersMissingOne() throws Exception {
        String x = U + "x";
        startCurrentFile("m.cache");
        api.setItemStatus(U, QUEUED);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setDownloaded(x, true);
        old.save(app, "old.cache");
        // The other file's item x is merged in, U is kept, and the other file is then deleted and
        // unregistered.
        api.mergeAndDelete("old.cache");
        run(AudioCacheLoader.class);
        waitFor(B + "LOADED");
        assertTrue(api.isDownloaded(x));
        assertTrue(api.isTracked(U));
        await(() -> !app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCache("old.cache"));
        // The same file name, saved again, is not merged a second time.
        old.save(app, "old.cache");
        api.mergeAndDelete("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
        // A missing file reports FILE_NOT_FOUND rather than ERROR, and a second request for it
        // starts nothing.
        api.mergeAndDelete("gone.cache");
        run(AudioCacheLoader.class);
        waitFor("com.selvolin.dev1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertNull(find(B + "ERROR"));
        api.mergeAndDelete("gone.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        String uri = base + "/song.mp3";
        startCurrentFile("upd.cache");
        // The download is started while upd.cache is current. The current file then changes before
        // the downloader runs, and the saver and loader that the switch started are discarded.
        api.startDownload(uri, false, true, autoplay());
        Intent download = shadowOf(app).getNextStartedService();
        api.setCurrentFile("other.cache");
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // On completion an updater service records the download in upd.cache on disk; the new
        // current map never tracks the URI.
        run(AudioCacheUpdater.class);
        assertEquals(uri, waitFor(B + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(played());
        assertTrue(stored("upd.cache").isDownloaded(uri));
        assertFalse(api.isTracked(uri));
    }

    @Test
    public void itemQueriesAndSettersThroughBinder() throws Exception {
        assertFalse(api.isTracked(U));
        // An untracked URI reports READY.
        assertEquals(READY, api.getItem(U).status);
        api.setItemStatus(U, QUEUED);
        Intent change = waitFor(B + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        assertEquals(U, change.getStringExtra(X + "FILE"));
        // Setting the same status again sends no STATUS_CHANGE broadcast.
        api.setItemStatus(U, QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(B + "STATUS_CHANGE"));
        // This call sets the size to 500 and the status to DOWNLOADING together.
        api.setItemProgressStatus(U, 500, DOWNLOADING);
        assertEquals("DOWNLOADING", waitFor(B + "STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(500, api.getItem(U).size);
        api.setItemSize(U, 700);
        assertEquals(700, api.getItem(U).size);
        api.setItemDownloaded(U, true);
        assertTrue(api.isDownloaded(U) && api.isTracked(U));
        String path = api.getFilePath(U);
        // The path lies in the cache directory and keeps the ".ogg" extension. Another URI with
        // the same file name gets a different path.
        assertTrue(path, path.startsWith(api.getCacheDirectory() + "/") && path.endsWith(".ogg"));
        assertNotEquals(path, api.getFilePath("http://example.invalid/b/one.ogg"));
        assertEquals("", api.getTempPath(U));
    }

    @Test
    public void leastRecentlyUsedFileIsDeletedPastCapacity() throws Exception {
        String first = base + "/song.mp3", path = api.getFilePath(first);
        downloadNow(first);
        // first plus capacity minus one sized items fill the cache exactly, so first is still
        // tracked. One more item pushes out the least recently used, first, and deletes its file.
        for (int i = 1; i < AudioCacheService.getCacheCapacity(); i++) {
            api.setItemSize("http://example.invalid/" + i + ".mp3", i);
        }
        assertTrue(api.isTracked(first));
        api.setItemSize("http://example.invalid/last.mp3", 1);
        Intent deleted = waitFor(B + "DELETED");
        assertEquals(first, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isTracked(first));
    }
}
