/*
 * Presents a list of audio tracks and drives playback through a bound AudioService. It keeps a
 * control bar (seek bar, times, title, play/pause, previous/next, shuffle and repeat indicators)
 * in step with that service through local broadcasts. onStart binds the audio and cache services
 * and registers three receivers; onStop saves the playlist if needed, unbinds and unregisters
 * them. The playlist is either built directly from resource arrays or loaded or expanded by
 * Audio105271_PlaylistManager, which reports back by broadcast and hands the result over through
 * its static shared playlist. Context menu choices set ringtones after a chain of permission
 * checks, share, manage cached downloads, or open a track info dialog filled by background
 * metadata tasks. Shuffle and repeat modes persist in a named preferences file and take precedence
 * over what a loaded playlist carries.
 */
package com.rennono.RatSounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks for the control bar buttons and the adapter's row click and context menu
 * callbacks. Most fields are touched on the main thread, but CacheSyncTask reads playlist,
 * audioService and audioCacheService from its background thread.
 */
public class Audio105271 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The wait dialog is where the
     * metadata fetch actually starts, because onPrepareDialog launches it each time that dialog is
     * shown.
     */
    static final int DIALOG_TRACK_INFO = 0x2;
    static final int DIALOG_TRACK_INFO_WAIT = 0x3;
    /**
     * Used as the path of every playlist this screen builds, and as the asset folder fallback when
     * a track info request arrives before a playlist exists.
     */
    private static final String PLAYLIST_PATH = "Audio105271/playlist_0";
    private static boolean playlistLoaded = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. A disconnect leaves
     * it in place, so every use checks it for null, not serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Assigned on connection and not cleared on disconnect. Callers that find it null start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on every cache service connection and cancelled in onStop, so at most one reference
     * is held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Saved with the instance state and reapplied by a posted scrollTo, so the description keeps
     * its place across recreation. Each newly opened dialog sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the track info dialog shows. They are filled before
     * DIALOG_TRACK_INFO is shown and saved in the bundle, so a recreated dialog shows the same
     * text. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It stays non-null from the context menu choice until a
     * result or cancel arrives. It is saved as a Parcelable, so a recreated activity repeats the
     * fetch when the wait dialog is prepared again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task. It is cancelled when the wait dialog is cancelled or in onDestroy, and
     * cleared when a result is shown.
     */
    MetadataTask trackInfoTask;
    /**
     * hasNewHtml compares a stream uri against this value, and it is saved and restored with the
     * instance state. A live stream whose uri equals it skips the network fetch and shows empty
     * metadata instead.
     */
    volatile String lastHtml;
    /**
     * Set from Playlist.isExpandable in onCreate or restored from the bundle. It decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once both a playlist and the service are available. The
     * connection callback and refreshList clear it after acting.
     */
    private boolean autoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only while the options menu exists and the playlist can be
     * refreshed. startRefreshAnimation puts a progress view into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu existed. onCreateOptionsMenu
     * applies it, and it is also kept across recreation.
     */
    private boolean startRefreshAnimation;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. OK and cancel clear it, and it is
     * saved so recreation can restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist for the list. It may be replaced by the service's own instance when both
     * describe the same playlist, and then the two share current index and state.
     */
    private Playlist playlist;
    private CacheStatusTracker cacheStatusTracker;
    /**
     * These views are looked up lazily on first use and cached. onStop nulls titleView and seekbar
     * so they are found again after restart.
     */
    private SeekBar seekbar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed. Share
     * texts use it to look up the screen title.
     */
    int activityIndex = -1;
    /**
     * The ringtone request code (1, 2 or 3) and track index waiting for a permission answer. -1 in
     * either means nothing is pending, and every end of the permission chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Both start at the same value until applyToolbarColors sets them. highlightColor tints the
     * active controls, and dimColor tints the shuffle and repeat indicators when those modes are
     * off.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is true only between connect and disconnect or unbind. bindRequested is true
     * from bindService until onStop, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action is shown as an icon or removed from the options menu.
     */
    private boolean shareVisible = true;
    // true while the current time label is hidden by the blinker
    private boolean timeHidden = false;
    /**
     * Created with the activity, so it posts to the main thread. Metadata listeners use it to
     * touch dialogs and fields safely.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is played once the
     * playlist and the service are both ready, then cleared.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. It syncs playlists in both directions and then runs any
     * pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself. The result can be null, so the
            // later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Draws the current service state before any playlist swap, so the bar is right even
            // when nothing below runs.
            refreshPlaybackUi();
            // A service paused on this playlist shows the blinking time label at once, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty playlist. If it is the same playlist, this
                // screen adopts the service's instance so both see one current index and state. A
                // different playlist is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // playlist with a zero start position and no pending resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                // An explicit track from the intent wins over plain auto play. Both are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            // Indicators are updated even when no playlist exists, using the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder, points the service at the shared cache file, merges this
     * screen's own cache file into it and then reconciles cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            // The shared file becomes current. With no cache loaded it switches with false. With
            // another named file loaded, that file is saved first and then replaced. With a cache
            // but no filename it switches with true. Nothing happens when the shared file is
            // already current.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            cacheService.save(cacheService.currentFilename);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            // The per-activity file is merged and then deleted (MERGE_AND_DELETE). It is skipped
            // once merged (a merged file is marked not found), so the same file is not merged twice.
            if ("Audio105271_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio105271_cache.dat")
                    && !"Audio105271_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.RatSounds.extra.FILENAME", "Audio105271_cache.dat");
                intent.putExtra("com.example.RatSounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new sync task is created per connection. Its activity field must be set before
            // execute because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio105271.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The tracker is dropped with the connection.
            cacheStatusTracker = null;
        }
    };

    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE
     * keeps its space, so the controls do not shift while blinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Reads the position once a second while playing. It reposts itself only when isPlaying is
     * true, so it stops by itself after pause or stop and must be started again by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekbar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known. The time label then shows 0:00.
                    if (position != -1) {
                        seekbar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekbar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so it runs on the main thread.
                        seekbar.postDelayed(Audio105271.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, appends the uri
     * for remote items, and wraps the result in the listening_to string. Title "Song", album "A",
     * year "1999" gives "Song (A, 1999)". Title "Song" with only artist "B" gives "Song (B)".
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year
                // exists, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // A remote item gets its uri after a space, so the shared text points at the
                // stream or file. Title "Song" with uri "u" gives "Song u".
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, the uri alone is shared. With neither, the text is empty and the
                // callers name the screen instead.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // An empty result is returned as is, which tells the callers to fall back to the screen
        // title.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types of
     * RingtoneManager, the values getTypeName accepts. The pending fields carry the code and track to
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Stored before any branch because the rationale dialog and the system permission callback
        // read them later.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Anything other than PERMISSION_GRANTED means storage write access still has to be asked
        // for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, the request is sent only after the user
            // confirms. It reuses the stored code so onRequestPermissionsResult can map it back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button and cancelling both drop the pending request so
                            // a later result cannot act on it.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio105271.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio105271.this.pendingRequestCode);
                                return;
                            default:
                                Audio105271.this.pendingRequestCode = -1;
                                Audio105271.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio105271.this.pendingRequestCode = -1;
                        Audio105271.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code. Codes 1, 2 and 3 are routed
            // by onRequestPermissionsResult to the matching ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission is already granted, so the sound is set at once and the pending pair is
        // cleared.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved json file, accepting it only if it is no older
     * than maxAge milliseconds. 86400000 is one day (24 × 60 × 60 × 1000). The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.example.RatSounds.Audio105271.PlaylistManager.action.LOAD", null, this,
                Audio105271_PlaylistManager.class);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", "Audio105271_playlist.json");
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. With metadata other than the StreamMetadata.empty()
     * instance, the song title is added under the item title after a blank line, and five lines of
     * status, listeners, peak, maximum and bitrate are built. Artist, album and year are blanked
     * so their sections hide.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String streamText;
        // The check compares by identity, so only the object returned by empty() counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            streamText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            streamText = "";
        }
        this.trackInfoShoutcast = streamText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task fields first so a late cancel finds nothing to stop. It then posts the
     * dialog switch to the main thread, because the listener that calls this may run elsewhere.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed, not just dismissed, so the next showDialog
                    // recreates it and prepares a fresh fetch.
                    Audio105271.this.removeDialog(DIALOG_TRACK_INFO_WAIT);
                    Audio105271.this.setTrackInfo(audioItem, metadata);
                    Audio105271.this.trackInfoScrollY = 0;
                    Audio105271.this.showingTrackInfo = true;
                    Audio105271.this.showDialog(DIALOG_TRACK_INFO);
                    Audio105271.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The second form of the track info code (Audio105271_StreamInfoListener, _TrackInfoCallback,
    // _UntaggedTrackInfo and _TrackInfoError) reaches the screen through these.
    static void showStreamInfo(Audio105271 owner, AudioItem audioItem, StreamInfo info) {
        owner.showTrackInfo(audioItem, info);
    }

    static void clearTrackInfoTask(Audio105271 owner) {
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
    }

    static void resetTrackInfoScroll(Audio105271 owner) {
        owner.trackInfoScrollY = 0;
    }

    // The handler the inline code posts its dialog step to; the callers already run there.
    static Handler getUiHandler(Audio105271 owner) {
        return owner.uiHandler;
    }

    /**
     * Sets the shuffle icon tint. SEQUENTIAL resets the icon and dims it, SHUFFLE highlights it,
     * and any other value resets and dims it and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimColor;
                    break;
                case SHUFFLE:
                    color = this.highlightColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling both for
     * SHUFFLE. It then updates the indicator, stores the mode, and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // orderCopied becomes true once the local shuffle order has been copied. Only then
                // is a fresh service shuffle skipped, so both sides play the same order.
                boolean orderCopied = false;
                if (this.playlist != null) {
                    Playlist current = this.playlist;
                    // The local order is copied only when it exists and fits the service list. For
                    // example, 10 local order entries and 10 service items are copied. A service
                    // list of 12 does not fit, so the service shuffles on its own.
                    if (current != null && current.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getSavedShuffleMode.
                // commit writes it before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint: OFF shows the plain icon dimmed, ONE_TRACK shows the
     * single-track icon highlighted, and ALL_TRACKS shows the plain icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.highlightColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.highlightColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the local playlist, updates the indicator, and stores the
     * mode name so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener handles both buttons, so callers switch on which. Cancelling by back
     * or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only for this screen's own playback, even when the service is
        // playing another playlist.
        playing = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound, so the sync task treats files as missing without
     * a bound service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null uri that differs from lastHtml. A null uri always gives false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Asks the user to open the system screen that grants write settings access for this app. The
     * result comes back to onActivityResult under code 50, which continues to the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio105271.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio105271.this.pendingRequestCode = -1;
                        Audio105271.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio105271.this.pendingRequestCode = -1;
                Audio105271.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void mergeLoadedPlaylist(Playlist playlist) {
        // Runs only with a bound service and a loaded playlist. The service ends up holding the
        // loaded playlist unless it is playing a different one.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                Playlist current = this.playlist;
                // Stays true when the local playlist is the service's own instance or matches it
                // in every compared field. In that case the current index is left alone and only
                // the player state is copied.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtil.equal(servicePlaylist.path, current.path)
                                || !EqualsUtil.equal(servicePlaylist.id, current.id)
                                || !EqualsUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !EqualsUtil.equal(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.equal(servicePlaylist.type, current.type)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.equal(servicePlaylist.expanderState, current.expanderState)
                                || !EqualsUtil.equal(servicePlaylist.items, current.items)
                                || !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the lists differ and the service's playlist is not the same playlist,
                    // the service is left alone, because it is playing something else.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the item it
                    // is actually playing. Otherwise the playing item is searched for in the
                    // loaded list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                // The search first matches by equals, then by uri ignoring case.
                                // If the service plays an item with uri "a.mp3" and the loaded
                                // list has "A.MP3" at position 3, the index becomes 3.
                                for (int j = 0; j < size; j++) {
                                    if (currentItem.equals(playlist.items.get(j))) {
                                        index = j;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int j = 0; j < size; j++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(j).uri)) {
                                            index = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No match (-1) leaves the loaded playlist's own current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the rows can show playing or paused for
                // the current track.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied, so the toolbar theme's control color is used. If that
     * theme cannot be resolved, highlightColor keeps its previous value. dimColor is derived from
     * highlight through the same theme, or equals it when there is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                this.highlightColor = color;
            }
        } else {
            this.highlightColor = color;
        }
        this.dimColor = this.highlightColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), this.highlightColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
    }

    /**
     * The second argument is a RingtoneManager type, as getTypeName requires. Order of
     * refusals: no external storage, no playlist, bad index, live stream, and ringtone on a device
     * without a phone.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks follow the documented order and end in a toast, except the success path, which
        // starts SetRingtoneService with the item, its playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    Intent intent;
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampledev.RatSounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.sampledev.RatSounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.sampledev.RatSounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The index is set on the local playlist and looked up through the adapter, so it must be an
     * adapter position. The service is then handed the playlist and a play intent for that index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.sampledev.RatSounds.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTitle finds the view again and shows the new track's text.
            this.titleView = null;
            // The play intent doubles as the bind intent when not yet bound. The connection
            // callback then refreshes the UI.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws for any type other than ringtone, notification or alarm, so callers must map request
     * codes first.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is kept even when the view is missing. Other code compares it with no_track and
     * saves it in the bundle.
     */
    private void setTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Places a trackless playlist with the current modes in the manager's shared slot. The manager
     * fills it from the four resource arrays, saves it to the json file and broadcasts
     * PLAYLIST_EXPANDED. The refresh animation runs until that broadcast or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.RatSounds.Audio105271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio105271_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_PATH;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio105271_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio105271_track_files);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio105271_track_titles);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio105271_track_descriptions);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio105271_track_types);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", "Audio105271_playlist.json");
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Auto play starts only if the service is stopped, or paused on a different
     * playlist, so a session already playing is not interrupted.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean same;
                if (this.autoPlayTrack >= 0) {
                    same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Example: with autoPlayTrack 2 and the service paused on this same playlist,
                    // nothing plays. The request is still cleared, so it is not retried later.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlay) {
                    same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                } else {
                    // Neither auto play request is set, so autoPlay is left unchanged.
                    return;
                }
                this.autoPlay = false;
            }
        }
    }

    /**
     * A named preferences file, so the shuffle and repeat modes are shared by any activity that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sampledev.RatSounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because the stored value defaults to OFF, the saved mode is returned whenever preferences
     * exist. The playlist, service and OFF fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode != null) {
            return savedRepeatMode;
        }
        return this.playlist != null ? this.playlist.repeatMode
                : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Same as getRepeatMode: a stored or default SEQUENTIAL always wins when preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode != null) {
            return savedShuffleMode;
        }
        return this.playlist != null ? this.playlist.shuffleMode
                : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the position saved by saveListPosition from this activity's own preferences, with 0
     * when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the player state and current track in this
     * activity's own preferences, read back by restoreListPosition.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is completely visible (for example an empty list or a very
            // tall row), so position 0 is stored instead.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the time label to the start.
     */
    private void resetProgress() {
        if (this.seekbar == null) {
            this.seekbar = findViewById(R.id.seekbar);
        }
        if (this.seekbar != null) {
            this.seekbar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's.
     * Many controls and all service broadcasts depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE does not.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The first tick is posted after one interval. The running flag prevents a second chain from
     * starting while one is active.
     */
    private void startTitleBlink() {
        if (this.blinker != null) {
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.runnable, this.blinker.interval);
                this.blinker.running = true;
            }
        }
    }

    /**
     * Read-only storage counts as not mounted here, so ringtone setting refuses it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu does not exist yet, the request is only recorded, and onCreateOptionsMenu starts
     * it when it finds the item.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.startRefreshAnimation = pending;
    }

    /**
     * Also clears any recorded request, so a later menu rebuild does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startRefreshAnimation = false;
    }

    /**
     * Re-finds the seek bar every call. When the service is not playing this playlist, everything
     * resets to "no track". Otherwise it loads duration, position and title, starts the
     * once-a-second updater while playing, and installs a seek listener.
     */
    private void refreshPlaybackUi() {
        int progress;
        this.seekbar = findViewById(R.id.seekbar);
        if (this.seekbar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekbar.setEnabled(false);
                this.seekbar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekbar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekbar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is missing or shows no_track, so text set by
                // broadcasts is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitle(this.audioService.getNowPlayingText());
                }
                progress = this.audioService.getCurrentPosition();
                if (progress != -1) {
                    this.seekbar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    this.seekbar.setProgress(0);
                    setCurrentTime("0:00");
                }
                progress = this.audioService.getDuration();
                setTotalTime(progress != -1 ? TimeFormat.format(progress) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekbar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekbar.setProgress(0);
            }
            // A drag moves the playback position only for this screen's playlist, but the time
            // label follows the thumb in any case.
            this.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && Audio105271.this.audioService != null) {
                        if (Audio105271.this.isPlayingThisPlaylist()) {
                            Audio105271.this.audioService.seekTo(position);
                        }
                        Audio105271.this.setCurrentTime(TimeFormat.format(position));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static shared slot and not the intent, so it must
     * be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.RatSounds.Audio105271.PlaylistManager.action.SAVE", null, this,
                Audio105271_PlaylistManager.class);
        intent.putExtra("com.example.RatSounds.PlaylistManager.extra.FILENAME", "Audio105271_playlist.json");
        Audio105271_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Others start that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id is the row position: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected dispatches on these.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that count as having a phone, matching
            // the check in setRingtone.
            if (this.ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio105271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings screen. Once granted, the stored request moves on to the
        // storage permission step; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the service plays this playlist, next and previous go to the service. Otherwise only
     * the local current index moves and the rows redraw, with no playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Plays the local current index, or 0 without a playlist, after handing
                        // the service this screen's playlist.
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.sampledev.RatSounds.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.sampledev.RatSounds.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between the two modes, and each change shows a
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 is not a row position, so such items are passed to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only opens the wait dialog. Its onPrepareDialog reads gettingTrackInfo and
        // starts the right fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.gettingTrackInfo = audioItem;
                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // Each sound type first needs write settings access, then storage access,
                        // and only then is setRingtone called. The request code carries the type
                        // through both callbacks.
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // When nothing can be built from the item, the share text names this
                            // screen instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a track and then plays it. The play intent, with a nested pending
            // load intent so the playlist can be reloaded, is wrapped in a PendingIntent that the
            // cache service fires after the download. Distinct ids from IdGenerator keep the two
            // PendingIntents from matching and replacing each other.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.sampledev.RatSounds.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sampledev.RatSounds.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.sampledev.RatSounds.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sampledev.RatSounds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.sampledev.RatSounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio105271_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sampledev.RatSounds.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio105271_PlaylistManager.createLoadIntent(this, "Audio105271_playlist.json");
                        playIntent.putExtra("com.sampledev.RatSounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the same uri and auto play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.RatSounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.RatSounds.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.RatSounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.RatSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download without auto play, directly or by intent depending on
            // whether the cache service is bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.example.RatSounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.RatSounds.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.RatSounds.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = audioItem.uri;
                        // Group 13 cancels a download only while it is queued or downloading. The
                        // cancel intent names the current cache file and the time of the request.
                        if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.currentCache.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.RatSounds.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.RatSounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.RatSounds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.RatSounds.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses, and group 17 stops. Both act only when the row is the current track
            // of the playlist the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Group 18 rewinds to 0. For the current track the player seeks as well. Any
                    // row also has its saved cache position cleared when the cache service is
                    // bound, and the rows then redraw.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Group 19 deletes the cached copy, directly or by a DELETE intent when
                        // the cache service is not bound.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.example.RatSounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.RatSounds.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio105271_activity_title);
        // The control bar comes from a stub. It is hidden if inflation returns nothing.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id given in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Example: with package "p", class "p.Audio105271" and an array entry "Audio105271" at
        // index 4, activityIndex becomes 4.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean trackInfoPending;
        // Restores dialog and menu state. trackInfoPending becomes true when the dialog was
        // showing or a fetch was in progress, and that shortens the cache age used below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.startRefreshAnimation = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlay = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file. The age limit is 0 instead of one day while a track info dialog is showing
        // or pending.
        if (!Audio105271_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylistFromCache(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built right here from the four resource arrays with the
                // current modes, without a service round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = PLAYLIST_PATH;
                builder.expanderState = Playlist.Builder.ExpanderState.NONE;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio105271_track_files),
                        resources.getStringArray(R.array.Audio105271_track_titles),
                        resources.getStringArray(R.array.Audio105271_track_descriptions),
                        resources.getStringArray(R.array.Audio105271_track_types));
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, as after recreation, so this screen waits for its
            // broadcast. Without a bundle the refresh flags are derived again.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this);
                this.playlistIsExpandable = this.needRefreshAction;
            }
            if (Audio105271_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the theme colors now. onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    /**
     * The track info dialog is built around a fresh view. Its OK button and cancel clear
     * showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio105271.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio105271.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a task runs. It interrupts the task and
                        // removes the dialog so the next request builds a new one.
                        if (Audio105271.this.trackInfoTask != null) {
                            Audio105271.this.trackInfoTask.cancel(true);
                            Audio105271.this.trackInfoTask = null;
                            Audio105271.this.gettingTrackInfo = null;
                            Audio105271.this.removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item exists only when the playlist can be expanded,
     * and a deferred animation request is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar as an icon, or removed entirely.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for refreshable playlists. A recorded animation request is
        // applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startRefreshAnimation) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so it cannot show a dialog on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, and refreshList restores it when
                // the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Sharing prefers the service's now playing text plus the uri of a remote item.
                // Without a loaded track it uses the local current item, and failing both the
                // screen title.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for the shuffle entries, so super.onOptionsItemSelected also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so returning restores it.
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Runs on every showDialog. For track info it fills the title and shows or hides each section.
     * For the wait dialog it starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows track_has_no_title instead of an empty line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider line and text together, so an
                // empty field leaves no blank heading behind.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description's layout, when the
                    // saved offset can be reached.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio105271.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                // Live streams fetch stream metadata only when hasNewHtml is true for their uri;
                // otherwise they show the dialog with empty metadata.
                if (audioItem.trackType.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                Audio105271.this.showTrackInfo(audioItem, metadata);
                            }
                        });
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                // Shared by both file fetchers. It clears the task fields and then, on the main
                // thread, fills title, tags and description, resets the scroll and shows the
                // dialog.
                MetadataTask.Listener tagListener = new MetadataTask.Listener() {
                    @Override
                    public void onTagsLoaded(final String album, final String artist, final String year) {
                        Audio105271.this.trackInfoTask = null;
                        Audio105271.this.gettingTrackInfo = null;
                        if (Audio105271.this.uiHandler != null) {
                            Audio105271.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio105271.this.removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    Audio105271.this.trackInfoTitle = audioItem.title;
                                    Audio105271.this.trackInfoAlbum = album;
                                    Audio105271.this.trackInfoArtist = artist;
                                    Audio105271.this.trackInfoYear = year;
                                    Audio105271.this.trackInfoShoutcast = "";
                                    Audio105271.this.trackInfoDescription = audioItem.description;
                                    Audio105271.this.trackInfoScrollY = 0;
                                    Audio105271.this.showingTrackInfo = true;
                                    Audio105271.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors from the assets folder; all other
                // items go to MetadataFetcher by uri.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(tagListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        // A dialog restored while the playlist still loads takes the folder this
                        // screen builds its playlist in.
                        String folder = this.playlist != null ? this.playlist.folder : PLAYLIST_PATH;
                        // Example: folder "Audio105271/playlist_0" and uri "t.mp3" give
                        // "Audio105271/playlist_0/t.mp3". An empty or null folder uses the uri
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio105271.this.showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetcher metadataFetcher = new MetadataFetcher(tagListener);
                this.trackInfoTask = metadataFetcher;
                metadataFetcher.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the wait dialog removes itself.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio105271.this.removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
            }
        }
    }

    /**
     * Checks the menu entries that match the modes getShuffleMode and getRepeatMode report, so the
     * radio groups agree with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatMenu = modeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which happens when the prompt is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: re-expanded if the manager last expanded
        // it, or reloaded with a one-day age if it was saved.
        if (this.playlistIsExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio105271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only while a fetch is in progress, which is how onCreate knows
        // to repeat it.
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view, so the latest position is saved
                // rather than the stored one.
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startRefreshAnimation);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only once per start. PLAYER_TYPE 0 accompanies the START
        // action.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.sampledev.RatSounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampledev.RatSounds.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // onStop always unbinds, so each start binds anew.
        bindService(new Intent("com.example.RatSounds.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, keeping registrations paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.RatSounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.RatSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.RatSounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sampledev.RatSounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sampledev.RatSounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.RatSounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sampledev.RatSounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
        // Redraws with whatever service state is already known. The connection callback redraws
        // again once the service binds.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving the screen, unless the manager is still
        // loading one.
        if (this.playlistIsExpandable && !Audio105271_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        // The sync task is cancelled because the cache service it uses is unbound below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset on unbind, so the next onStart binds again. A bind still waiting for
        // its connection, or one whose service disconnected, is held too and is released here.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are dropped so they are looked up again after restart.
        this.titleView = null;
        this.seekbar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no background color. The highlight, which may also be -1, goes to
     * applyToolbarColors, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int background, int highlight) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(highlight);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sampledev.RatSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sampledev.RatSounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, keeps the saved modes, is merged with the service and redrawn. A failed load triggers
     * an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and holds no playlist or the same
                // playlist, so a playlist from another screen keeps playing.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, so the saved modes override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio105271_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saved again right away, so the file holds the merged playlist with the
                    // current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist starts the blink, as in the connection
                    // callback.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio105271_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion has finished, so the refresh animation stops whether or not a playlist
                // arrived.
                stopRefreshAnimation();
                return;
            }
            // Saved results need nothing. For errors only ERROR_EXPANDING stops the animation.
            // valueOf throws if the status name is unknown.
            if (!"com.example.RatSounds.Audio105271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.RatSounds.Audio105271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.RatSounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * screen's playback does not change this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sampledev.RatSounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.sampledev.RatSounds.extra.STATE");
                intent.getIntExtra("com.sampledev.RatSounds.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and a reset bar. Stopped resets progress and
                // blanks the title. Playing redraws everything. Paused shows play and starts the
                // blink.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw on every state change so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sampledev.RatSounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekbar != null) {
                    int position = intent.getIntExtra("com.sampledev.RatSounds.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.sampledev.RatSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.sampledev.RatSounds.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and a title other than no_track is showing. So a stopped player shows "" and not
                // stale text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitle(text);
                return;
            }
            // Track changes need nothing here. Errors show their message in the title.
            if (!"com.sampledev.RatSounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sampledev.RatSounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.sampledev.RatSounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the caller before execute and read on the background thread.
         */
        Audio105271 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, because only the files' existence is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, an empty item stands in as current, so
                        // no row here is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            // Uris are normalized and compared ignoring case, so different
                            // spellings of the same uri still mark the current row.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is cleared when its file is gone. A
                                // DOWNLOADED state without the flag either gains the flag when its
                                // file exists or falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when downloading is allowed,
                                // skipping live streams and items that cannot be downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. When neither is true the row is
                            // skipped.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only files on disk are reconciled; playback
                    // marks are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returns whether any cache entry changed; onPostExecute reads it as a Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when something changed and the task was not cancelled while
            // running.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
