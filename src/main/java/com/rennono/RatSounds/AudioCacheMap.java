/*
 * Keeps the index in an access-ordered LinkedHashMap bounded by a capacity fixed at construction.
 * Setters create missing items through obtain, state changes go through changeState so the status
 * listener hears only real changes, and eviction deletes the evicted item's file before telling
 * the eviction listener. writeTo and readFrom store the map as a flat binary record list, and
 * merge copies in another map's missing items.
 */
package com.rennono.RatSounds;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded index of cached audio: uri -> CacheItem, least recently used first. When full, adding
 * an item evicts the eldest and deletes its file. Methods are synchronized: the service changes
 * the map on the main thread while the saver and the screen's sync task read it on workers.
 */
class AudioCacheMap {
    interface CacheEvictionListener {
        /** path is the evicted item's file path; deleted is false when that file could not be removed. */
        void onFileRemoved(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by the workers; each use copies it into a
     * local first, so a set to null between the check and the call cannot cause a null call.
     */
    volatile CacheEvictionListener evictionListener;
    volatile AudioCacheListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, CacheEvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        // The third argument true selects access order: every get or put moves the key to the end,
        // so the eldest entry is the least recently touched, and getItem and getState count as
        // use.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key and evicts only once size exceeds capacity.
                // Example: capacity 2 holding a then b; putting c makes size 3, so a is evicted
                // and its file deleted, leaving b and c.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        String path = pathOf(item);
        if (path.length() == 0) {
            return;
        }
        File file = new File(path);
        // A file that is already gone counts as deleted, so deleted is false only when delete
        // itself fails.
        boolean deleted = !file.exists() || file.delete();
        CacheEvictionListener listener = evictionListener;
        if (listener != null) {
            listener.onFileRemoved(key, path, deleted);
        }
    }

    /** The app's cache directory for audio, "" until ConnectivityUtils has a Context. */
    String getDirectory() {
        Context context = ConnectivityUtils.getContext();
        if (context == null) {
            return "";
        }
        return new File(context.getCacheDir(), "audio").getPath();
    }

    private String pathOf(CacheItem item) {
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /** The item of key, added when missing. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A put of a new key can evict the eldest item, so any setter called with an unknown
            // key may delete another item's file.
            items.put(key, item);
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        // Equal states return early, so the listener hears only real changes and a repeated set
        // costs nothing.
        if (item.state == state) {
            return;
        }
        item.state = state;
        AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** A file name safe for any file system, unique for the uri, keeping the uri's extension. */
    String createFileName(String uri) {
        String name = uri;
        // Cutting query and fragment first keeps them out of the extension: without it
        // "song.mp3?v=2" would end in ".mp3v2".
        int cut = indexOfAny(name, "?#");
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = AudioCacheService.stripDirectory(name);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // Only letters, digits and dots stay in the extension; the base name drops its
            // extension here and is cleaned on its own below.
            extension = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // The base is capped at 40 characters before the hash, so a cleaned base of "My Song!"
        // becomes "My_Song_" followed by "-", 16 hex digits and the extension; the hash of the
        // whole uri gives different uris with the same cleaned name different file names, barring
        // a collision.
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        return name + "-" + hash(uri) + extension;
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String hash(String s) {
        try {
            // Only the first 8 of SHA-1's 20 bytes are used, giving 16 lowercase hex digits; a
            // missing SHA-1 or UTF-8 becomes an unchecked IllegalStateException.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    /** The item's file path, "" when it has no file name. */
    synchronized String getPath(String key) {
        return pathOf(items.get(key));
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        changeState(key, obtain(key), state);
    }

    /** NONE for an unknown key. */
    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    synchronized void setItemSize(String key, int bytes) {
        obtain(key).size = bytes;
    }

    synchronized void setItemSizeAndStatus(String key, int bytes, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.size = bytes;
        changeState(key, item, state);
    }

    synchronized void setPlaybackPosition(String key, int ms) {
        obtain(key).position = ms;
    }

    /** The stored item (not a copy); an empty item for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Adds copies of the other map's items that this map lacks. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                // Existing keys win, keeping their own state; new keys are put in the other map's
                // order, and puts past capacity evict this map's eldest items.
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.fileName = item.fileName;
        c.downloaded = item.downloaded;
        c.state = item.state;
        c.size = item.size;
        c.position = item.position;
        return c;
    }

    /** Writes the index, eldest first: a count, then key, file name, flag, state, size, position. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName == null ? "" : item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeInt(item.position);
        }
        out.flush();
    }

    /** Reads what writeTo wrote; an unknown state name throws IllegalArgumentException. */
    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A stream cut short throws EOFException, an IOException; entries read before it stay in
        // the map.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.size = in.readInt();
            item.position = in.readInt();
            // Entries arrive eldest first, so the restored map keeps the saved eviction order;
            // keys already present are overwritten.
            items.put(key, item);
        }
    }
}
