/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * tracks from string-array resources to the shared playlist, and SAVE writes it back out. CANCEL
 * is handled separately in onStartCommand on the main thread. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static helpers can query progress from other
 * components. Results are kept in the static sharedPlaylist and announced through local
 * broadcasts. AudioService is also told about each loaded or expanded playlist. EXPAND and SAVE
 * work on whatever sharedPlaylist holds, so a load or setSharedPlaylist call must come first.
 */
package com.rennono.RatSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio105271_PlaylistManager extends IntentService {
    
    /**
     * Holds the last loaded or expanded playlist. It is static, so it outlives any single service
     * instance, and EXPAND and SAVE read it instead of taking a playlist in the intent.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * Set only by CANCEL on the main thread and read on the worker thread, which is why it is
     * volatile. Nothing in this class sets it back to false, so it stays set for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * The loader and expander are replaced for each operation and published in these volatile
     * fields. This lets onStartCommand and onDestroy, running on the main thread, mark the current
     * one cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;    
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the latest status. broadcastError and the not-loaded broadcast read it to
     * tell receivers why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio105271_PlaylistManager() {
        super("Audio105271_PlaylistManager");
    }
    
    /**
     * The maximum age of 0 turns off the age check in loadPlaylist. An intent sent without this
     * extra falls back to the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.example.RatSounds.Audio105271.PlaylistManager.action.LOAD", null, context, Audio105271_PlaylistManager.class);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the status becomes FRESH. Every other path returns null with
     * the status set, except cancellation, which leaves the status for onHandleIntent. The loader
     * is stored in the field before loading so that CANCEL can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus status = null;
        try {
            // Age is measured from the time the load started, e.g. with a one-day limit, a
            // playlist saved 2 h earlier gives an age of 7200000 and is accepted, while a
            // timestamp in the future gives an age below 0 and is rejected.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled load returns null without touching the status; onHandleIntent then
            // reports CANCELLED_LOADING. A failed one reports ERROR_LOADING.
            if (this.playlistLoader.isCancelled()) {
                return null;
            }
            if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age;
            // a positive maximum age rejects playlists saved too long ago or in the future
            if (maxAge > 0L && ((age = currentTimeMillis - this.playlistLoader.timestamp) < 0L || age > maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService hears about the playlist here, before onHandleIntent publishes it as
            // sharedPlaylist.
            final Playlist playlist = new Playlist(this.playlistLoader, this, (byte) 0);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(status);
        return null;
        
    }
    
    /**
     * Returns UNKNOWN when the preferences have no STATUS entry. Stored values come from name() in
     * writeStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.RatSounds.Audio105271.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Both the action and broadcast strings start with this prefix. The extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.example.RatSounds.Audio105271.PlaylistManager.";
    }
    
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audio105271_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * A null or empty filename skips saving and goes straight to ERROR_SAVING. An IOException
     * reaches the same error tail, because only a successful save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The field is updated first, then the status is persisted so that readStatus in other
     * components sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is current before
     * the next step runs. Its boolean result is not checked.
     */
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.RatSounds.Audio105271.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, playlistStatus.name());
        editor.commit();
    }
    
    /**
     * The current status name lets receivers tell the cause apart. For example, a missing file
     * arrives as NOT_FOUND and a cancelled expand as CANCELLED_EXPANDING. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.RatSounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, so stopping the service does not
        // cut off a write. A pending or running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.example.RatSounds.Audio105271.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms (one day) applies only when the intent has no max-age
            // extra.
            final long maxAge = intent.getLongExtra("com.example.RatSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                // This check runs even when a playlist was returned, so a cancellation that
                // arrives during a load overrides the result. CANCELLED_LOADING also replaces any
                // status loadPlaylist set.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // sharedPlaylist is set before the broadcast goes out, so receivers that call
                    // getSharedPlaylist get the new playlist.
                    Audio105271_PlaylistManager.sharedPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.example.RatSounds.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra("com.example.RatSounds.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.example.RatSounds.Audio105271.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps this run on one playlist even if setSharedPlaylist is called
            // meanwhile.
            final Playlist sharedPlaylist = Audio105271_PlaylistManager.sharedPlaylist;
            if (sharedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = sharedPlaylist.id;
            final int filesResId = intent.getIntExtra("com.example.RatSounds.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.example.RatSounds.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.example.RatSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.example.RatSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME");
            // A null filename passes this empty check, and savePlaylist then rejects it with
            // ERROR_SAVING. An empty filename never triggers a save.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.RatSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            // A CANCEL that arrived before this point stops the expand before any resources are
            // read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sharedPlaylist.id);
                return;
            }
            else {
                final Resources resources = this.getResources();
                expandedPlaylist = null;
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.name);
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The expander copies options, settings, flags and extras from the shared
                    // playlist, so the expanded playlist keeps them. Its new tracks come from the
                    // four resource arrays, passed side by side.
                    this.playlistExpander.options = sharedPlaylist.options;
                    this.playlistExpander.settings = sharedPlaylist.settings;
                    this.playlistExpander.flags = sharedPlaylist.flags;
                    this.playlistExpander.extras = sharedPlaylist.extras;
                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancellation during building is reported as CANCELLED_EXPANDING, even if build
            // returned a playlist.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, and is told before sharedPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio105271_PlaylistManager.sharedPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.example.RatSounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ("com.example.RatSounds.Audio105271.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when
            // they are not.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio105271_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME"));
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy. The CANCEL intent is still passed on to super, and if it is
        // handled it matches no branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.RatSounds.Audio105271.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
