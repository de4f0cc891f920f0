/*
 * Holds an ordered list of AudioItems with a current index, and moves through it according to the
 * repeat and shuffle modes. Builder turns parallel resource arrays into a Playlist.
 * PlaylistBuilder also downloads any remote .m3u or .pls entry and splices its tracks in at that
 * entry's place, on a worker thread whose volatile state another thread may set to cancel.
 * PlaylistLoader saves a Playlist as JSON to a private app file and reads it back, and the copy
 * constructor then takes the loaded playlist out of the loader. currentIndex and shuffleOrder are
 * not kept consistent on write; getters and navigation check them against the item count.
 */
package com.rennono.RatSounds;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index. Relative track uris are asset paths under folder.
 * In SHUFFLE mode next and previous walk shuffleOrder instead of the list order.
 */
class Playlist {

    enum PlaylistType { AUTOMATIC }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * currentIndex and the entries of shuffleOrder are indexes into this list.
     */
    List<AudioItem> items = new ArrayList<>();
    /**
     * After shuffle() this is a permutation of 0..size-1; it takes effect only while its size
     * matches items.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    String id;
    String name;
    String path;
    String folder;
    String ownerClassName;
    PlaylistType type = PlaylistType.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.ExpanderState expanderState = Builder.ExpanderState.NONE;
    AudioService.State playerState = AudioService.State.Stopped;
    int options;
    int settings;
    int flags;
    String extras;
    /**
     * -1 means there is no current track. A value loaded from JSON may also be out of range, and
     * the getters treat that as -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Copies the playlist held by the loader, so the loader must have loaded one or been given one
     * first, or reading p.items throws NullPointerException. Both lists become new ArrayLists, so
     * adding or removing tracks here leaves the loader's lists alone, but the AudioItem objects
     * are shared.
     */
    Playlist(final PlaylistLoader loader, final Context context, final byte unused) {
        final Playlist p = loader.playlist;
        this.items = new ArrayList<>(p.items);
        this.shuffleOrder = new ArrayList<>(p.shuffleOrder);
        this.id = p.id;
        this.name = p.name;
        this.path = p.path;
        this.folder = p.folder;
        this.ownerClassName = p.ownerClassName;
        this.type = p.type;
        this.shuffleMode = p.shuffleMode;
        this.repeatMode = p.repeatMode;
        this.expanderState = p.expanderState;
        this.playerState = p.playerState;
        this.options = p.options;
        this.settings = p.settings;
        this.flags = p.flags;
        this.extras = p.extras;
        this.currentIndex = p.currentIndex;
    }

    int size() {
        return this.items.size();
    }

    boolean isValidIndex(final int i) {
        return i >= 0 && i < this.items.size();
    }

    AudioItem getItem(final int i) {
        return this.isValidIndex(i) ? this.items.get(i) : null;
    }

    String getUri(final int i) {
        return this.isValidIndex(i) ? this.items.get(i).uri : null;
    }

    /**
     * For example, a saved index of 7 on a 5-track list reads as -1.
     */
    int getCurrentIndex() {
        return this.isValidIndex(this.currentIndex) ? this.currentIndex : -1;
    }

    /**
     * Out-of-range indexes, including -1, are ignored and the current track stays.
     */
    void setCurrentIndex(final int i) {
        if (this.isValidIndex(i)) {
            this.currentIndex = i;
        }
    }

    boolean isCurrentIndex(final int i) {
        return this.isValidIndex(i) && i == this.currentIndex;
    }

    AudioItem getCurrentItem() {
        return this.getItem(this.getCurrentIndex());
    }

    // The play order is shuffleOrder only when it covers the whole list.
    private boolean isShuffled() {
        // If tracks were added or removed after shuffle(), the sizes differ and navigation falls
        // back to list order until shuffle() runs again.
        return this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffleOrder.size() == this.items.size();
    }

    /**
     * Position of an item index in play order; for example, with shuffleOrder [2, 0, 1], index 0
     * is at position 1.
     */
    private int positionOf(final int index) {
        return this.isShuffled() ? this.shuffleOrder.indexOf(index) : index;
    }

    /**
     * Inverse of positionOf: with [2, 0, 1], position 2 gives index 1, so next() from index 0
     * lands on index 1.
     */
    private int indexAt(final int position) {
        return this.isShuffled() ? this.shuffleOrder.get(position) : position;
    }

    /**
     * At the end of a track ONE_TRACK stays on it. Past the last track only ALL_TRACKS wraps to the
     * first; otherwise false is returned and the index is left as it was.
     */
    boolean next(final AdvanceReason reason) {
        final int index = this.getCurrentIndex();
        if (index == -1) {
            return false;
        }
        // Only an ended track repeats under ONE_TRACK; a MANUAL next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = this.positionOf(index) + 1;
        // Example: with 3 tracks at position 2 the step gives 3. ALL_TRACKS wraps to position 0;
        // any other mode returns false.
        if (position >= this.items.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = this.indexAt(position);
        return true;
    }

    /**
     * Mirrors next(), but ONE_TRACK plays no part, since that mode only applies to ended tracks.
     */
    boolean previous() {
        final int index = this.getCurrentIndex();
        if (index == -1) {
            return false;
        }
        int position = this.positionOf(index) - 1;
        if (position < 0) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Under ALL_TRACKS, stepping back from the first position wraps to the last one, for
            // example position 4 of 5 tracks.
            position = this.items.size() - 1;
        }
        this.currentIndex = this.indexAt(position);
        return true;
    }

    /**
     * Builds a new random permutation on every call. currentIndex is not changed, so the same
     * track stays current and only the order around it changes.
     */
    void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * Identity is id plus ownerClassName, not contents; two playlists with null ids from the same
     * owner count as the same.
     */
    boolean isSamePlaylist(final Playlist other) {
        return other != null && Objects.equals(this.id, other.id) && Objects.equals(this.ownerClassName, other.ownerClassName);
    }

    /** True when the screen's own "<ClassName>_track_files" array lists a remote playlist file. */
    static boolean isExpandable(final Context context) {
        final Resources resources = context.getResources();
        // The array name comes from the runtime class of context, for example MainActivity looks
        // up MainActivity_track_files. getIdentifier returns 0 when no such array exists.
        final int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_files", "array", context.getPackageName());
        if (id == 0) {
            return false;
        }
        for (final String file : resources.getStringArray(id)) {
            if (playlistFileType(file) != null) {
                return true;
            }
        }
        return false;
    }

    static boolean isDebugEnabled() {
        return false;
    }

    /** ".m3u" or ".pls" for an http(s) url whose path ends so, else null. */
    private static String playlistFileType(final String uri) {
        String s = AudioItem.normalizeUri(uri).toLowerCase(Locale.ROOT);
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            return null;
        }
        final int query = s.indexOf('?');
        if (query >= 0) {
            s = s.substring(0, query);
        }
        final int fragment = s.indexOf('#');
        if (fragment >= 0) {
            s = s.substring(0, fragment);
        }
        return s.endsWith(".m3u") ? ".m3u" : s.endsWith(".pls") ? ".pls" : null;
    }

    /**
     * id doubles as path and folder, and the items list is copied.
     */
    private static Playlist create(final Builder builder, final String id, final String name, final List<AudioItem> items) {
        final Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.path = id;
        playlist.folder = id;
        playlist.name = name;
        playlist.type = builder.type;
        playlist.shuffleMode = builder.shuffleMode;
        playlist.repeatMode = builder.repeatMode;
        playlist.ownerClassName = builder.ownerClassName;
        playlist.expanderState = builder.expanderState;
        playlist.items = new ArrayList<>(items);
        if (!items.isEmpty()) {
            // A non-empty list starts on item 0; an empty one keeps -1.
            playlist.currentIndex = 0;
        }
        if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffling happens here at creation, but currentIndex stays 0, so play starts from
            // item 0 even in SHUFFLE mode.
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * Collects tracks and mode settings, which callers set as fields before build(), and turns
     * them into a Playlist through create.
     */
    static class Builder {

        enum ExpanderState { NONE, PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }

        String path;
        PlaylistType type = PlaylistType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        ExpanderState expanderState = ExpanderState.NONE;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(final Context context) {
        }

        private Builder() {
        }

        /** Adds one track per entry of the four parallel arrays. */
        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // The four arrays are read at the same index and must be at least as long as files.
            // Otherwise ArrayIndexOutOfBoundsException stops the loop after some tracks were
            // already added.
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * path serves as id, name, path and folder, and it is null unless the caller sets it.
         */
        Playlist build() {
            return create(this, this.path, this.path, this.items);
        }
    }

    /**
     * Replaces each remote .m3u / .pls entry by the tracks it lists. Runs on the playlist
     * manager's worker thread; cancel() may come from the main thread.
     */
    static class PlaylistBuilder extends Builder {

        /**
         * Matches lines like "File3=..." or "title3=Name" in any case. Allowing at most 9 digits
         * keeps the number below 1,000,000,000, so Integer.parseInt cannot overflow.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d{1,9})=(.*)");

        /**
         * Volatile because build() writes it on the worker thread while cancel() writes it from
         * another thread.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        int options;
        int settings;
        int flags;
        String extras;
        private final String id;
        private final String name;

        PlaylistBuilder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            super.addTracks(files, titles, descriptions, types);
            return this;
        }

        /** The expanded playlist, or null when a list could not be read or the job was cancelled. */
        @Override
        Playlist build() {
            // Cancellation is checked before starting, before each entry and after the loop, but
            // not inside fetch, so a cancel issued mid-download takes effect once that fetch
            // returns.
            if (this.isCancelled()) {
                return null;
            }
            this.state = ExpanderState.RUNNING;
            final List<AudioItem> expanded = new ArrayList<>();
            try {
                for (final AudioItem entry : super.items) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    final String fileType = playlistFileType(entry.uri);
                    if (fileType == null) {
                        // Entries that are not remote playlists keep their place; a playlist entry
                        // is replaced there by all its tracks, possibly none.
                        expanded.add(entry);
                    }
                    else {
                        expanded.addAll(fetch(entry, fileType));
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // If a cancel came before the failure, the state stays CANCELLED rather than
                // FAILED.
                if (!this.isCancelled()) {
                    this.state = ExpanderState.FAILED;
                }
                return null;
            }
            if (this.isCancelled()) {
                return null;
            }
            // create copies the Builder's expanderState field, which build() does not touch, so
            // the result is set to EXPANDED right after. An expansion with no tracks gives a
            // playlist with no current track.
            final Playlist playlist = create(this, this.id, this.name, expanded);
            playlist.expanderState = ExpanderState.EXPANDED;
            playlist.options = this.options;
            playlist.settings = this.settings;
            playlist.flags = this.flags;
            playlist.extras = this.extras;
            this.state = ExpanderState.EXPANDED;
            return playlist;
        }

        /**
         * Only sets the flag; an HTTP read already in progress is not interrupted.
         */
        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }

        /** Downloads the list of an entry; its tracks keep the entry's description and type. */
        private static List<AudioItem> fetch(final AudioItem entry, final String fileType) throws IOException {
            final List<String> lines = new ArrayList<>();
            final URL base;
            final HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri.trim()).openConnection();
            try {
                // The whole body is read as UTF-8 lines before parsing. An HTTP error status makes
                // getInputStream throw, which build() reports as FAILED.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line.trim());
                }
                reader.close();
                // relative entries are resolved against the url actually read (after redirects)
                base = connection.getURL();
            }
            finally {
                connection.disconnect();
            }
            final List<AudioItem> tracks = new ArrayList<>();
            if (".pls".equals(fileType)) {
                // The TreeMaps order tracks by number, so File2 comes before File10 whatever order
                // the lines have; a repeated number keeps the last line.
                final Map<Integer, String> files = new TreeMap<>();
                final Map<Integer, String> titles = new TreeMap<>();
                for (final String line : lines) {
                    final Matcher m = PLS_LINE.matcher(line);
                    if (m.matches()) {
                        ("file".equalsIgnoreCase(m.group(1)) ? files : titles).put(Integer.parseInt(m.group(2)), m.group(3).trim());
                    }
                }
                for (final Map.Entry<Integer, String> file : files.entrySet()) {
                    // Titles are paired with files by number; a file with no matching Title line
                    // falls back to the entry's title in track().
                    tracks.add(track(entry, resolve(base, file.getValue()), titles.get(file.getKey())));
                }
            }
            else {
                // "#EXTINF:length,Title" names the uri on the next non-comment line
                String title = null;
                for (final String line : lines) {
                    // For example, "#EXTINF:215,Night Song" sets the title "Night Song"; a line
                    // with no comma clears it.
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(track(entry, resolve(base, line), title));
                        title = null;
                    }
                }
            }
            return tracks;
        }

        private static AudioItem track(final AudioItem entry, final String uri, final String title) {
            // An empty or missing title falls back to the entry's title, and description and
            // trackType always come from the entry.
            return new AudioItem(uri, title != null && title.length() > 0 ? title : entry.title, entry.description, entry.trackType);
        }

        private static String resolve(final URL base, final String uri) {
            try {
                return new URL(base, uri).toString();
            }
            catch (MalformedURLException e) {
                // a uri in a scheme java.net.URL has no handler for (rtsp:, mms:) is kept as written
                return uri;
            }
        }
    }

    /** Reads and writes a playlist as JSON in the app's files directory. */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel written from another thread is seen by load(). This class never
         * sets CANCELLED itself; the owner writes it.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch of the last save, or the value read back from the file.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        void load(final Context context, final String file) throws IOException {
            // A loader cancelled before starting leaves its state and playlist untouched.
            if (this.isCancelled()) {
                return;
            }
            this.state = LoaderState.RUNNING;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput throws FileNotFoundException, an IOException, when the file does
                // not exist, so a missing file ends as FAILED.
                try (InputStream in = context.openFileInput(file)) {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // Checked again after the read, so a cancel during reading skips parsing and keeps
                // the previous playlist.
                if (this.isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A fresh Playlist is filled and assigned only at the end, so any failure leaves
                // the previously held playlist in place.
                final Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.path = string(json, "path");
                p.folder = string(json, "folder");
                p.ownerClassName = string(json, "ownerClassName");
                // valueOf throws IllegalArgumentException for a name that is not in the enum, and
                // the catch below wraps it into an IOException.
                p.type = PlaylistType.valueOf(json.getString("type"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.expanderState = Builder.ExpanderState.valueOf(json.getString("expanderState"));
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                // Missing keys make getInt and getString throw JSONException, so every key save()
                // writes is required, except the text fields read through string().
                p.options = json.getInt("options");
                p.settings = json.getInt("settings");
                p.flags = json.getInt("flags");
                p.extras = string(json, "extras");
                p.currentIndex = json.getInt("currentIndex");
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject o = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                final JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                this.timestamp = json.getLong("timestamp");
                // The parsed playlist is kept even if a cancel arrived during parsing; the state
                // then stays CANCELLED.
                this.playlist = p;
                if (!this.isCancelled()) {
                    this.state = LoaderState.LOADED;
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                // Parse and enum errors are rethrown as IOException, so callers handle one
                // exception type.
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        void save(final Context context, final String file) throws IOException {
            // save() does not check for cancellation, and it needs a playlist from the constructor
            // or an earlier load.
            this.state = LoaderState.RUNNING;
            try {
                final Playlist p = this.playlist;
                // The same instant is written to the file and kept in timestamp, so the two match
                // after a successful save.
                final long now = System.currentTimeMillis();
                final JSONArray items = new JSONArray();
                for (final AudioItem item : p.items) {
                    // Enums are stored by name(), which load() reads back with valueOf.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year).put("trackType", item.trackType.name()));
                }
                final JSONObject json = new JSONObject().put("timestamp", now).put("id", p.id).put("name", p.name)
                        .put("path", p.path).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                        .put("type", p.type.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("expanderState", p.expanderState.name())
                        .put("playerState", p.playerState.name()).put("options", p.options)
                        .put("settings", p.settings).put("flags", p.flags).put("extras", p.extras)
                        .put("currentIndex", p.currentIndex).put("items", items)
                        .put("shuffleOrder", new JSONArray(p.shuffleOrder));
                // MODE_PRIVATE replaces any existing file of that name, and only this app can read
                // it.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                this.timestamp = now;
                this.state = LoaderState.SAVED;
            }
            catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        // null for a missing key or JSON null (a null field is not written)
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
