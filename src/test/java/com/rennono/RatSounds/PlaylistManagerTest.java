/*
 * Tests Audio105271_PlaylistManager through the intents the screen sends and the local broadcasts
 * it answers with. A Resources shadow lets each test supply its own four track arrays. A loopback
 * HttpServer serves .m3u and .pls bodies from the lists map and logs the manager's status and
 * flags at each request. A receiver records each broadcast as its name plus status. setUp clears
 * the shared playlist and settles pending work so no test sees another's list, and tearDown puts
 * the shipped arrays back.
 */
package com.rennono.RatSounds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The playlist manager: the screen's remote lists expanded, saved, reloaded, refreshed; its rules and errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.TrackArrays.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.example.RatSounds.PlaylistManager.extra.";
    /** The four Audio105271_track_* arrays a test gives the app (a shadow answers them); null: the shipped ones. */
    static String[][] trackArrays;

    /**
     * Concurrent because the server thread reads it while the test thread writes. Paths map to
     * list bodies; a path that is absent is answered with 404.
     */
    private final Map<String, String> lists = new ConcurrentHashMap<>();
    /**
     * Filled on the server thread with the manager's status and flags at the moment each request
     * arrives.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private HttpServer server;
    /**
     * Base URL with a trailing slash, so url + "rats.m3u" forms a full path.
     */
    private String url;

    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            int[] ids = {R.array.Audio105271_track_files, R.array.Audio105271_track_titles,
                    R.array.Audio105271_track_descriptions, R.array.Audio105271_track_types};
            for (int i = 0; trackArrays != null && i < ids.length; i++) {
                if (ids[i] == id) {
                    return trackArrays[i];
                }
            }
            return reflector(DirectResources.class, real).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface DirectResources {
        @Direct
        String[] getStringArray(int id);
    }

    @Before
    public void setUp() throws Exception {
        // A shared playlist left by an earlier test would change what load and expand do.
        Audio105271_PlaylistManager.setSharedPlaylist(null);
        AppHost.settle();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // E.g. "EXPANDING loading=true expanding=true" when a fetch happens during expansion.
            seen.add(status() + " loading=" + Audio105271_PlaylistManager.isLoading(app)
                    + " expanding=" + Audio105271_PlaylistManager.isExpanding(app));
            String list = lists.get(exchange.getRequestURI().getPath());
            byte[] body = list == null ? new byte[0] : list.getBytes(UTF_8);
            // Unknown paths get 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(list == null ? 404 : 200, list == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio105271_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // E.g. "PLAYLIST_NOT_LOADED NOT_FOUND"; broadcasts without a STATUS extra are
                // recorded by name alone.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        trackArrays = null;
        server.stop(0);
    }

    @Test
    public void screenExpandsItsRemoteListsLoadsTheSavedResultWhenReopenedAndRefreshExpandsAgain() {
        // gnaw.wav is relative and the pls entry is absolute. Both lists replace their own rows
        // with the entries they hold.
        lists.put("/rats.m3u", "#EXTM3U\n#EXTINF:3,Gnaw\ngnaw.wav\n");
        lists.put("/radio.pls", "[playlist]\nFile1=" + url + "live\nTitle1=Rat Radio\nNumberOfEntries=1\n");
        // Rows are files, titles, descriptions and types; the third track is a stream.
        trackArrays = new String[][] {{"rat_squeak.wav", url + "rats.m3u", url + "radio.pls"},
                {"Squeak", "Rats", "Radio"}, {"a", "b", "c"}, {"file", "file", "stream"}};
        ActivityController<? extends Activity> opened = AppHost.launch();
        Audio105271 screen = (Audio105271) opened.get();
        // On first launch no saved list exists (NOT_FOUND), so the screen expands the lists and
        // saves the result. Rats becomes Gnaw and Radio becomes Rat Radio.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("[Rat Sounds]\n > Squeak\n   Gnaw\n   Rat Radio\n", rows(screen));

        lists.put("/rats.m3u", "#EXTM3U\n#EXTINF:3,Gnaw\ngnaw.wav\n#EXTINF:2,Nibble\nnibble.wav\n");
        heard.clear();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while expanding, and the view is cleared once
        // settle() lets the expansion finish.
        assertNotNull(refresh.getActionView());
        AppHost.settle();
        assertNull(refresh.getActionView());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("[Rat Sounds]\n > Squeak\n   Gnaw\n   Nibble\n   Rat Radio\n", rows(screen));

        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_on));
        // After destroy, the new screen loads the saved list, with the repeat and shuffle modes
        // picked from the menu, and saves it again.
        opened.pause().stop().destroy();
        AppHost.settle();
        heard.clear();
        Audio105271 reopened = AppHost.start();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals("[Rat Sounds]\n > Squeak\n   Gnaw\n   Nibble\n   Rat Radio\n", rows(reopened));
        Playlist shown = Audio105271_PlaylistManager.getSharedPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
    }

    @Test
    public void expandHandsARunningPlayerTheExpandedListKeepingItsTrack() {
        lists.put("/rats.m3u", "#EXTINF:3,Gnaw\ngnaw.wav\n");
        trackArrays = new String[][] {{url + "rats.m3u", "rat_chatter.wav"}, {"Rats", "Chatter"}, {"a", "b"}, {"file", "file"}};
        AudioService player = AppHost.service(AudioService.class);
        // The player has its own list and is playing Chatter.
        player.setPlaylist(playlist("rat_chatter.wav", "Chatter"));
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class));
        Audio105271_PlaylistManager.setSharedPlaylist(playlist());
        app.startService(expand());
        AppHost.settle();
        // Exactly one fetch happened, while the status was EXPANDING and both flags were true.
        assertEquals(asList("EXPANDING loading=true expanding=true"), seen);
        assertEquals(asList("PLAYLIST_EXPANDED"), heard);
        // The expanded list puts Gnaw, resolved against the list's URL, first and Chatter second.
        // The player keeps Chatter as its current track.
        assertEquals(2, player.getPlaylist().size());
        assertEquals("Chatter", player.getPlaylist().getCurrentItem().title);
        assertEquals(url + "gnaw.wav", player.getPlaylist().getUri(0));
    }

    @Test
    public void loadTakesASavedListOnlyWithinTheMaxAgeUnlessTheAgeIsZero() throws Exception {
        Audio105271_PlaylistManager.setSharedPlaylist(playlist("rat_scratch.wav", "Scratch"));
        app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        AppHost.settle();
        Audio105271_PlaylistManager.setSharedPlaylist(null);
        // A max age of one day easily covers a file saved a moment ago, so the load reports FRESH.
        app.startService(load("saved.json", 86400000L));
        AppHost.settle();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Scratch", Audio105271_PlaylistManager.getSharedPlaylist().getCurrentItem().title);

        // Sleeping 30 ms pushes the file past the 10 ms max age, so the load reports STALE.
        // createLoadIntent's load still takes the file.
        Thread.sleep(30);
        heard.clear();
        app.startService(load("saved.json", 10L));
        AppHost.settle();
        assertEquals(PlaylistStatus.STALE, status());
        app.startService(Audio105271_PlaylistManager.createLoadIntent(app, "saved.json"));
        AppHost.settle();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard);
    }

    @Test
    public void unreadableOrUnnamedFilesAndMissingPlaylistsAreReportedAsErrors() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so the load fails with ERROR_LOADING.
            out.write("{\"items\": [".getBytes(UTF_8));
        }
        app.startService(load("bad.json", 0L));
        app.startService(load(null, 0L));
        app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        app.startService(intent("EXPAND"));
        // The four intents settle together and their broadcasts arrive in start order. A null file
        // name yields ERROR rather than PLAYLIST_NOT_LOADED. SAVE with no shared playlist and
        // EXPAND with no arrays also yield ERROR.
        AppHost.settle();
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING",
                "ERROR ERROR_EXPANDING"), heard);

        trackArrays = new String[][] {{url + "gone.m3u"}, {"Gone"}, {"a"}, {"file"}};
        Playlist source = playlist();
        Audio105271_PlaylistManager.setSharedPlaylist(source);
        heard.clear();
        // The list 404s, so expansion fails. Even with SAVE_AFTER_EXPANDING set, nothing is saved,
        // the shared playlist is left as it was, and both flags are cleared.
        app.startService(expand().putExtra(EXTRA + "FILENAME", "x.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        AppHost.settle();
        assertEquals(asList("ERROR ERROR_EXPANDING"), heard);
        assertEquals(source, Audio105271_PlaylistManager.getSharedPlaylist());
        assertFalse(Audio105271_PlaylistManager.isLoading(app) || Audio105271_PlaylistManager.isExpanding(app));
    }

    @Test
    public void trackInfoAwaitedWhenTheScreenIsRecreatedShowsWhileItsListStillLoads() throws Exception {
        lists.put("/rats.m3u", "#EXTINF:3,Gnaw\ngnaw.wav\n");
        trackArrays = new String[][] {{"rat_squeak.wav", url + "rats.m3u"}, {"Squeak", "Rats"}, {"a", "b"}, {"file", "file"}};
        ActivityController<? extends Activity> controller = AppHost.launch();
        AssetFileDescriptor afd = app.getAssets().openFd("Audio105271/playlist_0/rat_squeak.wav");
        // Gives Squeak's asset an artist, so the dialog shows it only if the metadata was actually
        // read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ratty");
        afd.close();
        // Asks for row 0's track info through the context menu, then saves state and destroys the
        // screen before the request finishes.
        controller.get().onContextItemSelected(TrackInfoTest.longPress(controller.get(), 0));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        // Robolectric keeps shown dialogs to itself; Android saves the showing wait dialog (id 3) like this.
        Bundle dialog = new Bundle();
        dialog.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", dialog);
        saved.putBundle("android:savedDialogs", dialogs);
        // Recreating from the saved bundle, wait dialog included, must still show the info once
        // the list settles.
        Robolectric.buildActivity(Audio105271.class, controller.getIntent()).setup(saved);
        AppHost.settle();
        assertEquals("Squeak|Artist|Ratty|Description|a", TrackInfoTest.infoDialog());
    }

    private PlaylistStatus status() {
        return Audio105271_PlaylistManager.readStatus(app);
    }

    private Intent intent(String action) {
        return new Intent(Audio105271_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio105271_PlaylistManager.class);
    }

    private Intent load(String file, long maxAge) {
        // file may be null; the max age is passed as a long in milliseconds.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screen sends it: the four track arrays. */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio105271_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio105271_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio105271_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio105271_track_types);
    }

    /** The screen's list as it builds it: empty, or one asset track (file, title). */
    private Playlist playlist(String... track) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio105271/playlist_0";
        if (track.length > 0) {
            // Empty description and type "file" for the single track.
            builder.addTracks(new String[] {track[0]}, new String[] {track[1]}, new String[] {""}, new String[] {"file"});
        }
        return builder.build();
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String rows(Activity screen) {
        String shown = AppLauncher.screen(screen);
        // Cuts at "title:", keeping only the title line and the rows.
        return shown.substring(0, shown.indexOf("title:"));
    }
}
