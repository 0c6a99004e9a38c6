/*
 * Owns at most one MediaPlayer at a time. Start commands pick a track from the current playlist,
 * play() builds and prepares a new player, and the MediaPlayer callbacks start it, advance the
 * playlist or stop. Each state change is stored, copied into the playlist and broadcast, and track
 * changes broadcast the new title, so screens can follow playback by broadcasts as well as by the
 * getters of the bound service. While this service lives it stays bound to AudioCacheService,
 * whose flags decide whether a remote file plays from its cached copy. A playlist passed to
 * setPlaylist takes effect only after commitPlaylist.
 */
package fr.lornelio.ahkamttajwid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Service playing the tracks of a playlist with a MediaPlayer (play, pause, stop, next and
 * previous requests from the screens) and broadcasting its state, track and position changes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The screens read these through the get...Action methods to build the start intents that
     * onStartCommand handles.
     */
    private static final String ACTION_PLAY = "fr.lornelio.ahkamttajwid.audio.action.PLAY";
    private static final String ACTION_PAUSE = "fr.lornelio.ahkamttajwid.audio.action.PAUSE";
    private static final String ACTION_STOP = "fr.lornelio.ahkamttajwid.audio.action.STOP";
    private static final String ACTION_NEXT = "fr.lornelio.ahkamttajwid.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "fr.lornelio.ahkamttajwid.audio.action.PREVIOUS";

    private MediaPlayer player;
    /**
     * Outside play(), Stopped goes with a null player: stop() releases the player, and play() sets
     * Preparing only after creating one.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** The playlist played from. */
    private Playlist playlist;
    /** The playlist handed in by setPlaylist, adopted by commitPlaylist. */
    private Playlist newPlaylist;
    private AudioItem currentItem;
    /**
     * Only stored and read back through setAutoPlay and shouldAutoPlay; playback in this service
     * does not consult it.
     */
    private boolean autoPlay;
    /** The cache service, bound while this service lives: it tells which remote files are downloaded. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding completes asynchronously, so until this runs cacheService is null and play()
            // streams remote files from their URL even when a cached copy exists.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Bind the cache service, with the intent the screens bind it with.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service when needed and keeps it alive while this
        // binding lasts; onDestroy unbinds it.
        bindService(new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    /**
     * Binder giving the bound screens this service.
     *
     * @param intent the intent used to bind to this service.
     * @return the connection to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(AudioService.this);
    }

    /**
     * Handle the requested action.
     *
     * @return START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // PLAY action: play the given track of the playlist, or resume it when paused on it.
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // Without a TRACK_INDEX extra the playlist's current index is used. The index is
                // set before the branches below, so the playlist points at a valid requested track
                // even when nothing else changes.
                int index = intent.getIntExtra("fr.lornelio.ahkamttajwid.extra.TRACK_INDEX",
                        playlist.getCurrentIndex());
                if (playlist.isValidIndex(index)) {
                    AudioItem item = playlist.getItem(index);
                    playlist.setCurrentIndex(index);
                    // Example: while paused on track 2, PLAY for 2 resumes at the paused position
                    // and PLAY for 3 builds a new player; PLAY for 2 while track 2 is playing or
                    // preparing matches neither branch and does nothing.
                    if ((state == PlaybackState.Paused) && AudioItem.isSame(item, currentItem)) {
                        player.start();
                        setState(PlaybackState.Playing);
                    }
                    else if (!isActive() || !AudioItem.isSame(item, currentItem)) {
                        play(item);
                    }
                }
            }
        }
        // PAUSE action: pause the playing track.
        else if (ACTION_PAUSE.equals(action)) {
            // Preparing is not Playing, so a pause during preparation is ignored and onPrepared
            // still starts the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        // STOP action: stop and release the player.
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // NEXT and PREVIOUS actions: move by the playlist's rules and play the new current track.
        else if (ACTION_NEXT.equals(action)) {
            // Passes MANUAL here, where onCompletion passes COMPLETED. When next or previous
            // returns false, the current track goes on unchanged.
            if ((playlist != null) && playlist.next(AdvanceReason.MANUAL)) {
                play(playlist.getCurrentItem());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentItem());
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Release the player with the service.
     */
    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        release();
        super.onDestroy();
    }

    /**
     * Open the item in a new player and prepare it; onPrepared starts it.
     *
     * @param item the item to play.
     */
    private void play(AudioItem item) {
        // Releasing first keeps at most one player alive. currentItem is set before the data
        // source is opened so that both the error path below and onError can name the track.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened from the playlist folder, as the screens do for track info.
                String filename = item.getUri();
                // play() is only reached with a non-null playlist. Example: folder "lessons" and
                // Uri "a.mp3" open "lessons/a.mp3", while a null or empty folder opens "a.mp3".
                String folder = playlist.getFolder();
                if ((folder != null) && (folder.length() > 0)) {
                    filename = folder + "/" + filename;
                }
                // openFd throws for assets stored compressed in the package, and that lands in the
                // IOException branch.
                AssetFileDescriptor fd = getAssets().openFd(filename);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Once setDataSource returns, the player keeps its own hold on the descriptor, so
                // closing it here does not end playback.
                fd.close();
            }
            else if ((cacheService != null) && cacheService.isCached(item.getUri())) {
                // A downloaded remote file is played from its cached copy.
                player.setDataSource(cacheService.getFilePath(item.getUri()));
            }
            else {
                // Remote files and live streams are played from their URL.
                player.setDataSource(item.getUri());
            }
            // Preparation runs off this thread; onPrepared or onError reports the outcome.
            player.prepareAsync();
        }
        catch (IOException e) {
            // On failure the state goes straight to Stopped and the service stops, so neither the
            // Preparing state nor the track-change broadcasts are sent.
            stop();
            broadcastError(getString(R.string.unable_to_play_track, item.getTitle()));
            return;
        }
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED carries no extras, so the new track has to be read through getCurrentItem.
        Intent intent = new Intent("fr.lornelio.ahkamttajwid.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
        intent = new Intent("fr.lornelio.ahkamttajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    /**
     * Release the player and end the started state; bound screens keep the service.
     */
    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Set the state, copy it to the playlist and broadcast it.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        // Without a playlist, only the field and the broadcast change.
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        Intent intent = new Intent("fr.lornelio.ahkamttajwid.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels by enum name, so receivers rebuild it with valueOf.
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.STATE", state.name());
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("fr.lornelio.ahkamttajwid.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Move on by the playlist's rules, or stop when it ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when next declines to advance, playback stops and stopSelf is
        // called.
        if ((playlist != null) && playlist.next(AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    /**
     * Stop and report the failure; returning true keeps onCompletion from running.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // play() sets currentItem before any player exists, so it is not null when this callback
        // runs.
        broadcastError(getString(R.string.unable_to_play_track, currentItem.getTitle()));
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only stored: the played playlist changes when commitPlaylist runs, and a second call
        // before then replaces the pending one.
        newPlaylist = playlist;
    }

    /**
     * Adopt the playlist handed in by setPlaylist; the current track keeps playing.
     */
    public void commitPlaylist() {
        if (newPlaylist != null) {
            playlist = newPlaylist;
            newPlaylist = null;
            // The new playlist gets the current state, but currentItem is not looked up in it, so
            // the next NEXT or PREVIOUS moves from the new playlist's own current index.
            playlist.setPlaybackState(state);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean shouldAutoPlay() {
        return autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.getType().isLiveStream();
    }

    /** Whether a track is loaded in the player (preparing, playing or paused). */
    public boolean hasMedia() {
        return player != null;
    }

    /** The position in ms, or -1 when no prepared track. */
    public int getPosition() {
        // Preparing is excluded because an unprepared player has no valid position, and Stopped
        // gives -1 because stop() nulls the player.
        return ((player != null) && (state != PlaybackState.Preparing)) ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no prepared track. */
    public int getDuration() {
        return ((player != null) && (state != PlaybackState.Preparing)) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek during preparation is dropped without a broadcast; otherwise POSITION_CHANGED
        // carries the requested position, not the one the player lands on.
        if ((player != null) && (state != PlaybackState.Preparing)) {
            player.seekTo(position);
            Intent intent = new Intent("fr.lornelio.ahkamttajwid.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("fr.lornelio.ahkamttajwid.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.getTitle() : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }
}
