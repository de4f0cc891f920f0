/*
 * Downloads audio files as an IntentService: start intents queue on one worker thread, and each
 * download streams into a .part file that is renamed into place. Every step is reported as a local
 * broadcast whose action names the step. Cancels are shared through the static cancelled set: the
 * main thread marks a uri, and the worker takes the mark before starting, between reads, or when
 * the cancel intent's own turn comes. Result broadcasts copy the request's identifying extras so
 * receivers can match them to the cache entry.
 */
package com.rennono.RatSounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".part", renamed on success), one at a time,
 * broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. CANCEL (with FROM_URI)
 * stops that uri's download whether it runs or waits.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, in requests and in results alike; for example, the source uri is
     * read from EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.example.RatSounds.extra.";
    private static final String ACTION_CANCEL = "com.example.RatSounds.FileDownloader.action.CANCEL";

    /** Uris to cancel: added on the main thread, taken by the worker. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, not on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is marked here at once, so a running copy stops at its next read. The intent is
        // still queued: on its turn, after the downloads queued before it, it clears a mark that
        // no download took up and reports that cancel itself.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handled one at a time on the worker thread. A download whose uri was marked before its
        // turn is reported CANCELLED and no connection is opened.
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A mark still present means no download consumed it, so the cancel reports itself. If
            // a download took the mark, it already sent CANCELLED and nothing more is sent.
            if (cancelled.remove(from)) {
                send(result("CANCELLED", intent));
            }
            return;
        }
        if (cancelled.remove(from)) {
            send(result("CANCELLED", intent));
            return;
        }
        download(intent, from, intent.getStringExtra(EXTRA + "TO_PATH"));
    }

    private void download(Intent intent, String from, String to) {
        // DOWNLOADING goes out before the connection is made, so receivers see it even when the
        // request then fails.
        send(result("DOWNLOADING", intent));
        // Data goes to a sibling .part file; the target path is created only by the rename after a
        // complete read.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200-299 ends as ERROR with no file written, for example with the
            // message "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                sendError(intent, "Unacceptable content type: " + type);
                return;
            }
            // getContentLength returns -1 when the server sends no length, and PROGRESS then
            // carries -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Because this starts at 0, the first chunk always sends PROGRESS; after that, at most
            // one is sent per 500 ms.
            long lastProgress = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked only after each read returns, so a cancel waits for the current
                    // read, and the chunk just read is not written.
                    if (cancelled.remove(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            if (stopped) {
                part.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // A failed rename counts as an error, and the partial file is removed.
            if (!part.renameTo(new File(to))) {
                part.delete();
                sendError(intent, "Unable to write " + to);
                return;
            }
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // I/O failures, including a malformed FROM_URI rejected by new URL, delete the partial
            // file and report the exception text as ERROR.
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Compares the type without its parameters (e.g. "; charset=utf-8"), ignoring case. */
    private static boolean isUnacceptable(String type, List<String> unacceptable) {
        // A null content type or a missing UNACCEPTABLE_MIME_TYPES extra never rejects the
        // download.
        if (type == null || unacceptable == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        String mime = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
        for (String u : unacceptable) {
            if (mime.equalsIgnoreCase(u)) {
                return true;
            }
        }
        return false;
    }

    /** A result broadcast echoing the request's uris, cache file name and autoplay extras. */
    private static Intent result(String what, Intent request) {
        // The action is the fixed prefix plus the step name, for example "...broadcast.PROGRESS",
        // so receivers filter by step.
        Intent intent = new Intent("com.example.RatSounds.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = result("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        // Broadcasts stay inside the app's process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
