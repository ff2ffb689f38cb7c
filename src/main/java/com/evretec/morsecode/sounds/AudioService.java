package com.evretec.morsecode.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the current item of a playlist with a MediaPlayer. It is started with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions, and reports its state through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { STOPPED, PLAYING, PAUSED }

    private static final String ACTION = "com.evretec.morsecode.sounds.audio.action.";
    private static final String BROADCAST = "com.evretec.morsecode.sounds.broadcast.";
    private static final String EXTRA = "com.evretec.morsecode.sounds.extra.";

    // Services that wait for the playlist manager to hand over a playlist; touched on the main
    // thread only.
    private static final List<AudioService> waiting = new ArrayList<AudioService>();

    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.STOPPED;
    private boolean autoPlay;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlist == null && playlistId != null) {
                // Ask the playlist manager for the list and play once it hands it over
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                if (!waiting.contains(this)) {
                    waiting.add(this);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        waiting.remove(this);
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.PAUSED);
                broadcastPosition();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        waiting.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    /** Hands a playlist loaded by the playlist manager to the services waiting for it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist expanded by the playlist manager to the services waiting for it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // The manager calls this on its worker thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<AudioService>(waiting)) {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        waiting.remove(service);
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto play set, a stopped service starts its current item. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            if (autoPlay && isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in milliseconds, or -1 when no player is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public boolean isPaused() {
        return state == PlaybackState.PAUSED;
    }

    public boolean isStopped() {
        return state == PlaybackState.STOPPED;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasNowPlaying() {
        return currentItem != null && !isStopped();
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Releases the player and goes to STOPPED. */
    public void reset() {
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A new track starts; MediaPlayer calls this after prepare() as after prepareAsync()
        prepared = true;
        startPlayer();
        broadcast(BROADCAST + "TRACK_CHANGED");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The repeat mode decides: -1 stops, else that index plays
        playOrStop(playlist != null ? playlist.next(Playlist.Trigger.AUTO) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Without this, a failed stream would go on as if it had completed
        fail(currentItem);
        return true;
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    // Plays the playlist's item at index; a paused player on that item resumes.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (isPaused() && player != null && prepared && item.equals(currentItem)) {
            startPlayer();
            return;
        }

        releasePlayer();
        currentItem = item;
        broadcast(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            switch (item.type) {
                case ASSET: {
                    String folder = playlist.folder;
                    String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                    AssetFileDescriptor fd = getAssets().openFd(path);
                    try {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                    player.prepare();
                    break;
                }
                case FILE: {
                    player.setDataSource(item.uri);
                    player.prepare();
                    break;
                }
                default: {
                    // A remote item that the screen's cache holds as downloaded plays from its file
                    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                    String path = cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : null;
                    if (path != null && new File(path).exists()) {
                        player.setDataSource(path);
                        player.prepare();
                    } else {
                        player.setDataSource(item.uri);
                        player.prepareAsync();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            fail(item);
        }
    }

    // Stops and reports that the item could not be played
    private void fail(AudioItem item) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title));
        send(intent);
    }

    private void startPlayer() {
        player.start();
        if (isPlaying()) {
            // A new track starts while one plays: report it, so the screen marks the new row
            broadcastState();
        }
        setState(PlaybackState.PLAYING);
        broadcastPosition();
    }

    private void stop() {
        boolean hadItem = currentItem != null;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.STOPPED);
        broadcastPosition();
        if (hadItem) {
            broadcast(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (state != newState) {
            state = newState;
            broadcastState();
        }
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(getPosition(), 0));
        send(intent);
    }

    private void broadcast(String action) {
        send(new Intent(action));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
