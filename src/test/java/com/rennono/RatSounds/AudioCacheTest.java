/*
 * Drives AudioCacheService end to end against an HttpServer on a free loopback port. Tests send
 * cache actions as intents started on the application, and the service's local broadcasts come
 * back through listen(). listen() records each broadcast as a short word in heard, and on a
 * PROGRESS broadcast it captures the download notification's progress. send() settles pending work
 * after each intent, so heard is complete when the assertions run. The cases cover a full download
 * and a repeat request, a cancel mid-stream, bad answers, no network, index loading and merging,
 * and eviction in a full AudioCacheMap.
 */
package com.rennono.RatSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions are built as CACHE + "action." + verb and broadcasts as CACHE + "broadcast." + name.
     * Extras are EXTRA + key.
     */
    private static final String CACHE = "com.example.RatSounds.AudioCache.";
    private static final String EXTRA = "com.example.RatSounds.extra.";
    /**
     * Broadcast words in the order they arrive. listen() appends to it, and tests clear it before
     * each step they check.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Keeps the /long.mp3 handler's response open. tearDown counts it down so that a handler still
     * in its loop finishes at once instead of running all its rounds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    /**
     * Written by listen() at each PROGRESS broadcast as "current/max", with " in foreground" added
     * while the service has not left the foreground.
     */
    private String progress;

    @Before
    public void setUp() throws Exception {
        AppHost.settle();
        // Registers audio_cache.dat before the service starts; the first test reads this index
        // file back after the download.
        AudioCacheService.registerCache("audio_cache.dat", null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and serve() reads it back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        // Counted down before stopping the server, so a handler blocked in its await loop returns
        // and stop(0) does not leave it running.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadCachesTrackThenAnswersAlreadyInCacheAndDeletesOffline() throws Exception {
        byte[] body = new byte[20000];
        // The first 5000 bytes stay zero and the rest are 7. A file holding a truncated or shifted
        // copy would fail assertArrayEquals.
        Arrays.fill(body, 5000, 20000, (byte) 7);
        String uri = serve("/squeak.mp3", "audio/mpeg", 200, body);
        AppHost.start();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        NotificationManager notifications = notifications(cache);
        listen();

        send("DOWNLOAD", uri);
        // Status changes and their broadcasts interleave. SAVED comes last, after the index has
        // been written.
        assertEquals(Arrays.asList("state QUEUED", "state DOWNLOADING", "DOWNLOADING", "state DOWNLOADED", "DOWNLOADED", "SAVED"), heard);
        // The captured progress must be nonzero out of the full 20000 bytes, and must be seen
        // while the service is still in the foreground.
        assertTrue(progress, progress.matches("[1-9]\\d*/20000 in foreground"));
        File file = new File(cache.getItemPath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Reading the index into a fresh map shows the cached flag reached the file, not just the
        // service's memory.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.readFrom(app.openFileInput("audio_cache.dat"));
        assertTrue(saved.isCached(uri));

        heard.clear();
        send("DOWNLOAD", uri);
        // A repeat DOWNLOAD of a cached uri only reports READY and ALREADY_IN_CACHE, and never
        // enters the foreground.
        assertEquals(Arrays.asList("state READY", "ALREADY_IN_CACHE"), heard);
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // DELETE still completes with no network; a DOWNLOAD under the same condition starts
        // nothing, as the next test shows.
        networkDown();
        heard.clear();
        send("DELETE", uri);
        assertEquals(Arrays.asList("DELETED"), heard);
        assertFalse(file.exists() || cache.isCached(uri));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // The handler declares 10000 bytes and sends 5000. It counts down started, then trickles
        // bytes so the download is still running when the cancel arrives.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 10000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5000]);
                out.flush();
                started.countDown();
                for (int i = 0; i < 100 && !release.await(50, TimeUnit.MILLISECONDS); i++) {
                    out.write(0); // a byte now and then until the client hangs up; the rest after 5 s
                    out.flush();
                }
                out.write(new byte[4900]);
            } catch (IOException | InterruptedException hungUp) {
            }
        });
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        // settle() would wait for the job to end: DOWNLOAD and the downloader's job are handed on here
        handOn(2);
        // Waiting on started ensures the first 5000 bytes have left the server before the state is
        // checked.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Runs pending main-looper tasks so the item's state reads DOWNLOADING at the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);

        // as the screen's context menu (group 13) cancels a queued or running download
        Intent cancel = new Intent("com.example.RatSounds.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        cancel.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cache.currentFilename);
        cache.startService(cancel);
        AppHost.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        // Cancelling leaves no partial file behind in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlOrMissingAnswerEndsInErrorAndNoNetworkStartsNoDownload() throws Exception {
        // A 200 answer whose content type is HTML ends in ERROR, even though the path ends in
        // .mp3.
        String page = serve("/page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes("UTF-8"));
        String missing = serve("/gone.mp3", "audio/mpeg", 404, new byte[0]);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        listen();
        for (String uri : new String[] {page, missing}) {
            heard.clear();
            send("DOWNLOAD", uri);
            // The uri is passed as the message, so a failure names which of the two answers broke.
            assertEquals(uri, CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertTrue(heard.contains("ERROR"));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }

        networkDown();
        // The query string makes a uri the cache has never seen. With no network, DOWNLOAD creates
        // no item and posts no foreground notification.
        send("DOWNLOAD", page + "?again");
        assertFalse(cache.hasItem(page + "?again"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void bindingLoadsIndexAndMergesScreenIndexOnceSyncChecksFilesLoadCacheReloads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(app.getCacheDir(), "audio");
        // Only chatter.wav exists on disk, but the index also lists squeak.wav. After syncing,
        // rat_squeak.wav is no longer cached and rat_chatter.wav still is.
        assertTrue(dir.mkdirs() && new File(dir, "chatter.wav").createNewFile());
        writeIndex("audio_cache.dat", "rat_squeak.wav", "squeak.wav", "rat_chatter.wav", "chatter.wav");
        // Binding merges this second index, so b.mp3 becomes cached, and then the file is deleted.
        writeIndex("Audio105271_cache.dat", "http://host/b.mp3", "b.mp3");
        ActivityController<?> screen = AppHost.launch();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertTrue(cache.isCached("rat_chatter.wav") && cache.isCached("http://host/b.mp3"));
        assertFalse(app.getFileStreamPath("Audio105271_cache.dat").exists());

        // An index written after the first merge is not merged on restart: c.mp3 stays unknown and
        // the file is kept. The merge happens once.
        writeIndex("Audio105271_cache.dat", "http://host/c.mp3", "c.mp3");
        screen.pause().stop();
        AppHost.settle();
        screen.restart().start().resume();
        AppHost.settle();
        assertFalse(cache.hasItem("http://host/c.mp3"));
        assertTrue(app.getFileStreamPath("Audio105271_cache.dat").exists());
        assertFalse(cache.isCached("rat_squeak.wav"));
        assertTrue(cache.isCached("rat_chatter.wav"));

        // LOAD_CACHE rereads audio_cache.dat, which now lists only d.mp3. b.mp3, merged earlier,
        // is still cached afterwards.
        writeIndex("audio_cache.dat", "http://host/d.mp3", "d.mp3");
        listen();
        send("LOAD_CACHE", null);
        assertEquals(Arrays.asList("LOADED"), heard);
        assertTrue(cache.isCached("http://host/d.mp3") && cache.isCached("http://host/b.mp3"));
    }

    @Test
    public void fullMapEvictsOldestItemAndDeletesItsFile() throws Exception {
        AppHost.service(AudioCacheService.class);
        List<String> removed = new ArrayList<>();
        // Capacity 2. The listener records each removed key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key + ".mp3");
            new File(dir, key + ".mp3").createNewFile();
        }
        // A third key in the full map evicts a, the oldest, and deletes a.mp3. Only a is reported.
        map.setItemStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("a true"), removed);
        assertFalse(new File(dir, "a.mp3").exists() || map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
    }

    private String serve(String path, String type, int status, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // A length of -1 tells HttpServer there is no body. A length of 0 would mean a chunked
            // body of unknown length instead.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        // The uri extra may be null, as for LOAD_CACHE.
        app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        AppHost.settle();
    }

    /**
     * Delivers the next recorded started-service intents straight to onStartCommand of the service
     * each one names, with i as the start id. It does the handing-on that settle() would otherwise
     * do, but without waiting for the job to end.
     */
    private void handOn(int intents) throws ClassNotFoundException {
        for (int i = 0; i < intents; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            AppHost.service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(next, 0, i);
        }
    }

    private static NotificationManager notifications(Service service) {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void networkDown() {
        // A null active network stands for having no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** An index as AudioCacheSaver writes it: key and file name pairs, all downloaded. */
    private void writeIndex(String name, String... keysAndFiles) throws IOException {
        // Capacity 8 covers the one or two pairs written here; the null listener means nothing is
        // expected to be evicted.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (int i = 0; i < keysAndFiles.length; i += 2) {
            map.setFileName(keysAndFiles[i], keysAndFiles[i + 1]);
            // Each pair is marked cached and DOWNLOADED, the way a finished download leaves it.
            map.setCached(keysAndFiles[i], true);
            map.setItemStatus(keysAndFiles[i], CacheItem.CacheState.DOWNLOADED);
        }
        // MODE_PRIVATE writes into the app's files directory, where openFileInput and
        // getFileStreamPath find it.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private void listen() {
        // FileDownloader's PROGRESS plus the cache's own broadcasts. DEFAULT is added because an
        // intent only matches if the filter holds every category the intent carries.
        IntentFilter filter = new IntentFilter("com.example.RatSounds.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the last dot-separated segment, e.g. "...broadcast.DOWNLOADED" becomes
                // "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) { // the cache service, listening first, has just set its notification
                    AudioCacheService cache = AppHost.service(AudioCacheService.class);
                    // The notification posted under audio_download_notification supplies the
                    // progress and max extras.
                    Notification n = shadowOf(notifications(cache)).getNotification(R.id.audio_download_notification);
                    progress = n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                            + (shadowOf(cache).isForegroundStopped() ? "" : " in foreground");
                } else {
                    // STATUS_CHANGE is recorded with its STATUS extra, e.g. "state QUEUED", so
                    // state changes and broadcasts share one ordered list.
                    heard.add(action.equals("STATUS_CHANGE") ? "state " + intent.getStringExtra(EXTRA + "STATUS") : action);
                }
            }
        }, filter);
    }
}
