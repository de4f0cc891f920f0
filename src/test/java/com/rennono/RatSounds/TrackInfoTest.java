/*
 * Checks the Track info dialog opened from a row's long-press menu, both for an asset track whose
 * tags come from the metadata retriever shadow and for a live stream whose status page is served
 * by a local HttpServer. Each test selects the menu's first entry, sees a wait dialog, then
 * settles and reads the info dialog's visible lines through infoDialog, joined by "|". The latch
 * passed to serve holds back the server's reply, so a test can cancel the wait dialog while the
 * fetch is still pending. StreamMetadata.parse is also checked directly on pages without a
 * complete status line.
 */
package com.rennono.RatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line values in the dialog are expected to use the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Going by the expected dialog, the fields read as 3 listeners, status 1 shown as online, peak
     * 7, max 100, 5 unique and bitrate 128. Everything after the sixth comma becomes the song
     * title, so "Rat Radio, live" keeps its own comma.
     */
    private static final String STATUS_PAGE = "<html><head><title>x</title></head><body>3,1,7,100,5,128,Rat Radio, live</body></html>";

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrackAndComesBackAfterRotation() throws IOException {
        ActivityController<? extends Activity> controller = AppHost.launch();
        AssetFileDescriptor afd = controller.get().getAssets().openFd("Audio105271/playlist_0/rat_squeak.wav");
        // The shadow keys metadata by descriptor, offset and length, so the tags are registered
        // for this asset before the menu opens.
        DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ratty");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cellar");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        MenuItem item = longPress(controller.get(), 0);
        assertEquals("Track info", item.getTitle().toString());
        controller.get().onContextItemSelected(item);
        // Selecting Track info first shows a ProgressDialog; the info dialog exists only after
        // settling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppHost.settle();
        String shown = "Squeak|Artist|Ratty|Album|Cellar|Year|2021|Description|A single high squeak.";
        assertEquals(shown, infoDialog());

        // After recreation the same lines must be shown again without the entry being selected
        // again.
        controller.recreate();
        AppHost.settle();
        assertEquals(shown, infoDialog());
    }

    @Test
    public void liveStreamTrackShowsTheSongTitleAndTheServersStatus() throws IOException {
        // A latch count of zero lets the server answer at once.
        HttpServer server = serve(STATUS_PAGE, new CountDownLatch(0));
        try {
            Activity screen = AppHost.start();
            openTrackInfo(screen, liveStream(screen, server.getAddress().getPort()));
            AppHost.settle();
            // The song title follows the track title after a blank line, and the server's status
            // lines fill the Stream section.
            assertEquals("Live" + NL + NL + "Rat Radio, live|Stream|Status: online" + NL + "Listeners: 3 (5 unique)" + NL
                    + "Peak listeners: 7" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps|Description|Rats on air.",
                    infoDialog());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamWithItsServerDownShowsTitleAndDescriptionOnly() throws IOException {
        HttpServer server = serve(STATUS_PAGE, new CountDownLatch(0));
        int port = server.getAddress().getPort();
        // The port came from a real server that has now stopped, so the status request fails and
        // only the title and description remain.
        server.stop(0);
        Activity screen = AppHost.start();
        openTrackInfo(screen, liveStream(screen, port));
        AppHost.settle();
        assertEquals("Live|Description|Rats on air.", infoDialog());
    }

    @Test
    public void cancellingTheWaitDialogLeavesNoInfoDialog() throws IOException {
        // A count of one holds the reply back until the wait dialog has been cancelled.
        CountDownLatch reply = new CountDownLatch(1);
        HttpServer server = serve(STATUS_PAGE, reply);
        try {
            Activity screen = AppHost.start();
            openTrackInfo(screen, liveStream(screen, server.getAddress().getPort()));
            Dialog wait = ShadowDialog.getLatestDialog();
            wait.cancel();
            // Idling the main looper processes the cancel before the reply is released.
            shadowOf(Looper.getMainLooper()).idle();
            reply.countDown();
            AppHost.settle();
            // The latest dialog is still the cancelled wait dialog, so the late reply opened no
            // info dialog.
            assertSame(wait, ShadowDialog.getLatestDialog());
            assertFalse(wait.isShowing());
        } finally {
            // Counting down again in finally releases a handler thread still waiting if an earlier
            // step threw, so stop can finish.
            reply.countDown();
            server.stop(0);
        }
    }

    @Test
    public void pagesWithoutAStatusLineReadAsEmpty() {
        // Each page lacks one thing: no body element, only six fields, and a non-numeric status
        // field. Each must return the shared empty instance.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html>3,1,7,100,5,128,Song</html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,7,100,5,128</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,up,7,100,5,128,Song</body></html>"));
    }

    /** The row's long press builds its context menu; the first entry is Track info. */
    static MenuItem longPress(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // The first entry is the one the asset test checks to be "Track info".
        return menu.getItem(0);
    }

    private static void openTrackInfo(Activity screen, int row) {
        screen.onContextItemSelected(longPress(screen, row));
    }

    /** Puts a live stream served on this machine in the screen's playlist, in place of its second track. */
    private static int liveStream(Activity screen, int port) {
        try {
            // The playlist is private, so the second track is replaced by reflection; the method
            // returns its index, 1.
            Field field = Audio105271.class.getDeclaredField("playlist");
            field.setAccessible(true);
            ((Playlist) field.get(screen)).items.set(1, new AudioItem("http://127.0.0.1:" + port + "/live", "Live",
                    "Rats on air.", AudioItem.TrackType.LIVE_STREAM));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return 1;
    }

    /** The shown info dialog's visible texts, top to bottom. */
    static String infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The scroll view's first child holds the lines, and only visible TextViews count. When
        // the server is down the hidden lines drop out, which leaves "Live|Description|Rats on
        // air.".
        ViewGroup lines = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scrollview)).getChildAt(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            if (line instanceof TextView && line.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? "|" : "").append(((TextView) line).getText());
            }
        }
        return text.toString();
    }

    /** A stream server's status page on 127.0.0.1, answered once the latch opens. */
    private static HttpServer serve(String page, CountDownLatch reply) throws IOException {
        // Port 0 lets the system choose a free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers only this path, which the screen must request for the status page.
        server.createContext("/7.html", exchange -> {
            try {
                // An interrupt ends the wait and the page is still sent, with the flag restored.
                reply.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
