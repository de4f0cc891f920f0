/*
 * Drives one MediaPlayer through the Stopped, Preparing, Playing and Paused states for the current
 * track of a Playlist. Commands arrive as start intents handled in onStartCommand, while a bound
 * screen reads state through the getters; state changes, track changes, seeks and errors go out as
 * local broadcasts. play always releases the old player and builds a new one, preparing it
 * asynchronously so onPrepared, onCompletion and onError drive the rest.
 */
package com.rennono.RatSounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it for its state and
 * starts it with the actions below; changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.sampledev.RatSounds.audio.action.";
    private static final String BROADCAST_PREFIX = "com.sampledev.RatSounds.broadcast.";
    private static final String EXTRA_PREFIX = "com.sampledev.RatSounds.extra.";

    // The running service, for the playlist manager's static calls.
    private static volatile AudioService instance;

    /**
     * Position in ms that the next onPrepared seeks to; play sets it, stop clears it, and a
     * pending resume passes it on.
     */
    int startPosition;

    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * When true, a play request that does not resume a paused track starts at startPosition
     * instead of 0.
     */
    private boolean resumePending;
    private MediaPlayer player;
    // The item loaded into the player (preparing, playing or paused); null when stopped.
    private AudioItem currentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so takePlaylist calls from here on do nothing.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // The index is applied before the resume check, so a request for another track moves
            // the cursor even while the current one is paused.
            if (playlist != null && index >= 0) {
                playlist.setCurrentIndex(index);
            }
            // A play request for the paused track (no index, or its own) carries on where it
            // paused; any other starts the playlist's current track.
            if (state == State.Paused && (index < 0
                    || playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem))) {
                // Example: paused on track 3, a play with index 3 or -1 resumes where it paused;
                // index 5 moves the cursor and starts track 5 from 0, or from startPosition when a
                // resume is pending.
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                play(resumePending ? startPosition : 0);
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored unless playing, so a pause during Preparing does not stop the start
            // onPrepared will make.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next or previous returns false, nothing changes and nothing is broadcast.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                moved();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                moved();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * After next or previous: the new current track plays unless the player is stopped; then only
     * the cursor moves, and the repeated Stopped state makes the screen redraw its list.
     */
    private void moved() {
        if (state == State.Stopped) {
            broadcastState();
        } else {
            play(0);
        }
    }

    /**
     * Loads the playlist's current item and prepares it; onPrepared starts it at startMs.
     */
    private void play(int startMs) {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Releasing also clears currentItem, which is set again just below, so the broadcasts that
        // follow already see the new item.
        releasePlayer();
        startPosition = startMs;
        currentItem = item;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder "sounds" with uri "a.mp3"
                // opens "sounds/a.mp3", and with no folder the uri is the asset path itself. The
                // descriptor may be closed once setDataSource has returned.
                try (AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(item);
        }
    }

    private void stop() {
        releasePlayer();
        startPosition = 0;
        setState(State.Stopped);
    }

    // Stopped goes out first: the screen blanks its title on Stopped, then shows the message.
    private void fail(AudioItem item) {
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to play " + item.title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 0 means from the start, so no seek is made; a resume passes the paused position through
        // startPosition.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false the service stops, which also clears startPosition.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With no current item the empty item's title "" is used, so the message ends after
        // "Unable to play ". Returning true marks the error handled, so MediaPlayer does not go on
        // to call onCompletion.
        fail(currentItem != null ? currentItem : AudioItem.empty());
        return true;
    }

    private void setState(State newState) {
        // The playlist always gets the state, even a repeated one; only a change is broadcast.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (state != newState) {
            state = newState;
            broadcastState();
        }
    }

    private void broadcastState() {
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static void onPlaylistLoaded(Playlist p) {
        takePlaylist(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        takePlaylist(p);
    }

    /**
     * Called from the playlist manager's worker thread: the running service takes a new copy of
     * the playlist it plays, on the main thread, keeping its current track.
     */
    private static void takePlaylist(final Playlist p) {
        final AudioService service = instance;
        if (service != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A playlist for which isSamePlaylist is false is ignored, so another playlist
                    // loaded in the manager never replaces what the service plays.
                    if (service.playlist == null || !service.playlist.isSamePlaylist(p)) {
                        return;
                    }
                    if (service.currentItem != null) {
                        // The current track is looked up by uri in the new copy, so a reload that
                        // moves it keeps it current; when it is gone, p keeps the index it came
                        // with.
                        for (int i = 0; i < p.size(); i++) {
                            if (AudioItem.areSame(p.getItem(i), service.currentItem)) {
                                p.setCurrentIndex(i);
                                break;
                            }
                        }
                    }
                    service.setPlaylist(p);
                }
            });
        }
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    void setResumePending(boolean b) {
        resumePending = b;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentPosition() {
        // -1 while Stopped or Preparing, when the player holds no ready track.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            // Ignored unless a track is loaded; the broadcast carries the requested ms, not where
            // the player lands.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
