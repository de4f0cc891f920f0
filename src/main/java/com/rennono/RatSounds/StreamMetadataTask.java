/*
 * Fetches a live stream's status page off the calling thread and hands the parsed StreamMetadata
 * to its Listener. doInBackground derives the page URL from the stream URL, reads the whole body
 * and parses it. It returns StreamMetadata.empty() on any I/O failure, so the listener always
 * receives a non-null result. onPostExecute is the only place the listener is called.
 */
package com.rennono.RatSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (/7.html on the stream's host and port).
 */
class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    private static final int TIMEOUT_MS = 5000;

    interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /** What Audio105271_StreamInfoListener answers; nothing drives it. */
    interface TrackListener {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int errorCode);
    }

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the first URI is used. A malformed one throws MalformedURLException, an
            // IOException, and so yields empty().
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Without a browser agent the server sends the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that does not connect, or stops sending, for 5 s throws a timeout
            // IOException, which ends the task with empty().
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // For an HTTP error status this throws IOException, which is caught below and becomes
            // empty().
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole page is buffered and then decoded as UTF-8 before parsing.
                return StreamMetadata.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection once the page is
                // read.
                connection.disconnect();
            }
        }
    }

    /** Not called once the task is cancelled. */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        this.listener.onMetadataLoaded(metadata);
    }
}
