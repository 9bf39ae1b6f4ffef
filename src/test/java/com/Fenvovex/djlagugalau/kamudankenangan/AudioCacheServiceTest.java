/*
 * Tests AudioCacheService end to end through the calls and actions a client uses: startDownload,
 * downloadAudio, onStartCommand actions, cache switching and merging, and a bound client. setUp
 * must run first: it clears the static broadcast manager and map registry, fills AUDIO, starts the
 * server and the service, and registers a receiver that appends every matching local broadcast to
 * got. Tests then run the helper services the service started and check what got holds, the files
 * on disk and the state of the maps. last, download and finishDeletes are how tests read those
 * results.
 */
package com.Fenvovex.djlagugalau.kamudankenangan;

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
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

// Runs each job of AudioCacheService as Android would: the service and the helper services it
// starts are built and handed their intents, and a loopback HTTP server serves the audio.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used below, e.g. X + "extra.TO_PATH".
     */
    private static final String X = "com.Fenvovex.djlagugalau.kamudankenangan.";
    /**
     * 20000 bytes is more than two of FileDownloader's 8192-byte buffers (16384), so the copy loop
     * needs at least three reads and several PROGRESS broadcasts.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the setUp receiver matched, in arrival order; last scans it and some tests
     * clear it.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Both outlive a test in the sandbox: a fresh broadcast manager and map registry each time.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this reset, a map registered by an earlier test would still be found under its
        // name.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapsByKey", null);
        for (int i = 0; i < AUDIO.length; i++) {
            // Non-zero, varying bytes, so a dropped or reordered chunk fails assertArrayEquals;
            // e.g. i = 9 gives 279, stored as the byte 23.
            AUDIO[i] = (byte) (i * 31);
        }
        // A 200 answer with type audio/mpeg, which passes the downloader's status check.
        server = Host.serve(200, "audio/mpeg", AUDIO);
        svc = Host.start(AudioCacheService.class, new Intent(AudioCacheService.AUDIO_CACHE_START));
        IntentFilter filter = new IntentFilter();
        // One filter for all the AudioCache broadcasts the tests read through last.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "LOADED", "SAVED", "DELETED",
            "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        filter.addAction("autoplay");
        receive(filter, intent -> got.add(intent));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void receive(IntentFilter filter, Consumer<Intent> onReceive) {
        // FileDownloader's replies carry CATEGORY_DEFAULT, and a filter matches only when it lists
        // every category of the intent, so without this no reply would reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        }, filter);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) {
            // Keeps overwriting, so the latest match wins; null when none arrived.
            found = intent.getAction().equals(X + "AudioCache.broadcast." + action) ? intent : found;
        }
        return found;
    }

    private String url(String path) {
        return Host.url(server, path);
    }

    // Downloads through the service and its downloader; gives the file's path.
    private String download(String path) {
        // true means the download was accepted; an empty URI or no network gives false.
        assertTrue(svc.startDownload(url(path)));
        // Runs the FileDownloader that startDownload started, so its DOWNLOADED is in got on
        // return.
        Host.runStartedServices();
        return last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
    }

    // Lets FileDeleteTasks finish on their background thread, then hands their results over.
    private static void finishDeletes() throws Exception {
        // A FutureTask queued on the serial executor runs only after every task queued there
        // before it, so get() waits for those deletes.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // onPostExecute runs on the main looper, so the DeleteCallback and its broadcasts happen
        // only once it is idled.
        Host.idle();
    }

    @Test
    public void downloadShowsProgressStoresTheBytesAndAutoplays() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification progress and maximum as they stood at the latest PROGRESS broadcast.
        int[] progress = new int[2];
        receive(new IntentFilter(X + "FileDownloader.broadcast.PROGRESS"), intent -> {
            // Read inside the receiver so each PROGRESS sees the notification as it is then.
            Bundle extras = shadowOf(nm).getNotification(R.id.audio_download_notification).extras;
            progress[0] = extras.getInt(Notification.EXTRA_PROGRESS);
            progress[1] = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        });
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The AUTOPLAY flag and intent travel through FileDownloader.putAutoplay onto DOWNLOADED.
        svc.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD")
            .putExtra(X + "extra.FROM_URI", url("/a.mp3"))
            .putExtra(X + "extra.AUTOPLAY", true)
            .putExtra(X + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        // The service is in the foreground with the download notification before the downloader
        // runs.
        assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
        Host.runStartedServices();

        Intent done = last("DOWNLOADED");
        String path = done.getStringExtra(X + "extra.TO_PATH");
        assertEquals(url("/a.mp3"), done.getStringExtra(X + "extra.FROM_URI"));
        assertEquals(url("/a.mp3"), last("DOWNLOADING").getStringExtra(X + "extra.FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, svc.getFilePath(url("/a.mp3")));
        // The final notification shows 20000 of 20000: the bytes copied reach the content length.
        assertArrayEquals(new int[] {AUDIO.length, AUDIO.length}, progress);
        List<String> statuses = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        // STATUS_CHANGE names come in this order, one per step of the item.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The PendingIntent was fired as an ordinary app broadcast, not a local one.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(svc).getNotificationShouldRemoved());
    }

    @Test
    public void alreadyCachedIsAnsweredAtOnceAndOfflineRefused() {
        String path = download("/a.mp3");
        got.clear();
        assertTrue(svc.startDownload(url("/a.mp3")));
        // No downloader was started, so idling the main looper is enough to deliver
        // ALREADY_IN_CACHE.
        Host.idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(url("/a.mp3"), last("ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(svc).isForegroundStopped());

        // No active network makes NetworkUtils.isOnline false, so the request is refused before
        // any service starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(svc.startDownload(url("/b.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertFalse(svc.startDownload(""));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorLeaveNoFile() throws Exception {
        // The type carries a parameter; the downloader compares only "text/html", the part before
        // the semicolon.
        HttpServer html = Host.serve(200, "text/html; charset=utf-8", "<html>".getBytes());
        HttpServer missing = Host.serve(404, "audio/mpeg", new byte[0]);
        for (HttpServer bad : new HttpServer[] {html, missing}) {
            String uri = Host.url(bad, "/x.mp3");
            svc.startDownload(uri);
            Host.runStartedServices();
            bad.stop(0);
            assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(uri).status);
            // Both failures return before the output stream is opened, so no file is ever made.
            assertFalse(new File(svc.getFilePath(uri)).exists());
        }
        assertEquals("HTTP 404", last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        // On ERROR the FILE extra carries the source URI.
        assertEquals(Host.url(missing, "/x.mp3"), last("ERROR").getStringExtra(X + "extra.FILE"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        // sent opens once the server has written the first 100 bytes; rest holds back the other
        // 19900.
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // The declared length is 20000 while only 100 bytes go out, so the downloader stays
            // inside its read loop.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 100);
            out.flush();
            sent.countDown();
            try {
                rest.await();
            } catch (InterruptedException ignored) {
            }
            out.write(AUDIO, 100, AUDIO.length - 100);
            out.close();
        });
        slow.start();
        String uri = Host.url(slow, "/slow.mp3");
        svc.startDownload(uri);
        // the downloader runs on its worker while the cancel reaches it on the main thread
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        sent.await();
        svc.cancelDownload(uri);
        // Handing the CANCEL to onStartCommand on the test thread adds the URI to cancelledUris
        // while the worker is still reading.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The next read returns, the loop sees the mark and breaks, and the partial file is
        // deleted before CANCELLED is sent.
        rest.countDown();
        // Runs the CANCEL queued on the worker's looper, which removes the spent mark.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        Host.idle();
        slow.stop(0);

        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(uri).status);
        assertFalse(new File(svc.getFilePath(uri)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download("/a.mp3");
        // The file is removed by a FileDeleteTask, so finishDeletes must run before DELETED can be
        // checked.
        svc.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url("/a.mp3")), 0, 3);
        finishDeletes();
        assertEquals(path, last("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isDownloaded(url("/a.mp3")));
        // The item stays in the map, back at READY and no longer downloaded.
        assertEquals(CacheItem.Status.READY, svc.getCacheItem(url("/a.mp3")).status);
    }

    @Test
    public void savedMapIsLoadedByANewService() {
        svc.switchCurrentCache("one");
        Host.runStartedServices();
        // no saved map under that name yet: the loader's FILE_NOT_FOUND becomes an ERROR
        assertEquals("", last("ERROR").getStringExtra(X + "extra.FILE"));
        svc.startDownload(url("/a.mp3"));
        Host.start(FileDownloader.class, shadowOf(app).getNextStartedService());
        Host.idle();
        // the released foreground saves the changed map
        AudioCacheSaver saver = Host.start(AudioCacheSaver.class, shadowOf(app).getNextStartedService());
        // a change made while this save is in flight is saved when the service stops
        SystemClock.sleep(1);
        svc.setItemStatus("late", CacheItem.Status.READY);
        Host.idle();
        assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
        assertEquals("one", last("SAVED").getStringExtra(X + "extra.FILENAME"));
        String path = svc.getFilePath(url("/a.mp3"));

        // onDestroy starts the last save; registerCache with null then drops "one" from the
        // registry, so the new service has to read the saved file.
        svc.onDestroy();
        Host.runStartedServices();
        AudioCacheService.registerCache("one", null);
        AudioCacheService fresh = Host.start(AudioCacheService.class, new Intent(AudioCacheService.AUDIO_CACHE_START));
        fresh.switchCurrentCache("one");
        Host.runStartedServices();
        assertEquals("one", last("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(fresh.isDownloaded(url("/a.mp3")));
        assertEquals(path, fresh.getFilePath(url("/a.mp3")));
        // "late" was set after the earlier save began, so finding it shows the save at destroy
        // wrote it.
        assertTrue(fresh.isInCache("late"));
    }

    @Test
    public void switchKeepsMapsApartAndMergeFoldsOneIn() throws Exception {
        svc.switchCurrentCache("b");
        svc.setItemStatus("u1", CacheItem.Status.DOWNLOADED);
        svc.setItemStatus("both", CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE writes map "b" to its file before the switch to "c".
        svc.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Host.runStartedServices();
        svc.switchCurrentCache("c");
        Host.runStartedServices();
        assertFalse(svc.isInCache("u1"));
        svc.setItemStatus("both", CacheItem.Status.ERROR);

        // Merging reads file "b" into the current map "c"; afterwards "b" is no longer registered
        // and its file is gone.
        svc.mergeCacheFile("b");
        Host.runStartedServices();
        finishDeletes();
        assertEquals("b", last("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem("u1").status);
        // the current map's item wins over the merged file's
        assertEquals(CacheItem.Status.ERROR, svc.getCacheItem("both").status);
        assertTrue(AudioCacheService.findCache("c").isInCache("u1"));
        assertNull(AudioCacheService.findCache("b"));
        assertFalse(svc.getFileStreamPath("b").exists());
    }

    @Test
    public void downloadOfAnotherMapIsRecordedByTheUpdater() throws Exception {
        svc.switchCurrentCache("d");
        Host.runStartedServices();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        svc.downloadAudio(url("/a.mp3"), false, true, autoplay);
        // Switching away before the downloader runs makes DOWNLOADED belong to map "d" rather than
        // the current one.
        svc.switchCurrentCache("e");
        Host.runStartedServices();

        String path = last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(svc.isInCache(url("/a.mp3")));
        // Reads the file of "d" straight into a new map to see what the updater recorded.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);
        saved.readFrom(app.openFileInput("d"));
        assertEquals(path, saved.getFilePath(url("/a.mp3")));
        assertTrue(saved.isDownloaded(url("/a.mp3")));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void boundClientSetsItemsAndTheOldestIsEvicted() {
        // onBind gives a LocalBinder whose getService is this same service instance.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) svc.onBind(new Intent())).getService();
        String path = download("/a.mp3");
        bound.setItemSizeAndStatus("k0", 5, CacheItem.Status.ERROR);
        Host.idle();
        assertEquals("k0", last("STATUS_CHANGE").getStringExtra(X + "extra.FILE"));
        assertEquals(5, bound.getCacheItem("k0").size);
        // With a.mp3, k0 and k1 up to k(size - 1), the map holds size + 1 items, one too many, so
        // the oldest, a.mp3, is evicted and its file deleted.
        for (int i = 1; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++) {
            bound.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        Host.idle();
        assertFalse(bound.isInCache(url("/a.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(url("/a.mp3"), last("DELETED").getStringExtra(X + "extra.FROM_URI"));
        // k0, set after a.mp3, survives the eviction with its status unchanged.
        assertEquals(CacheItem.Status.ERROR, bound.getCacheItem("k0").status);
    }
}
