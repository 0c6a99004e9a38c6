/*
 * Applies the Audio63082 playlist manager's broadcasts to the activity. LOADED and EXPANDED both
 * take the manager's static playlist and reapply the activity's repeat mode and play order. They
 * then merge it, rebuild the list and icons, and hand it to the audio service when the service
 * held the old playlist. LOADED also saves the result and restores the paused blink. NOT_LOADED
 * triggers a rebuild, and only an ERROR whose status is ERROR_EXPANDING changes the UI.
 */
package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlist manager's results. A load or an expansion replaces activity.playlist, keeps
 * the stored modes and resyncs the service. When nothing was saved, an expansion is started.
 * Expansion errors hide the spinner.
 */
public class Audio63082_PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Final, so every result is applied to the activity passed to the constructor.
     */
    final Audio63082 activity;
    
    public Audio63082_PlaylistManagerReceiver(Audio63082 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventName = intent.getAction();
        
        if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventName)) {
            // Computed before activity.playlist is replaced, so it compares the service with the
            // old playlist. A service with no playlist counts as playing; no service counts as not
            // playing.
            boolean playlistIsPlaying =
                (activity.audioService != null) ?
                ((activity.audioService.getPlaylist() != null) ?
                activity.audioService.getPlaylist().isSameAs(activity.playlist) : true) :
                false;
    
            // Both modes are read while activity.playlist is still the old one.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            
            Playlist loadedPlaylist = 
                Audio63082_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                // The stored repeat mode and play order override whatever the loaded file holds.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
    
                // mergePlaylist receives the same object that was just assigned.
                activity.mergePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // The merged playlist is saved right after loading, and the PLAYLIST_SAVED reply
                // is ignored.
                activity.savePlaylist();
                if (playlistIsPlaying) {
                    // setPlaylist is followed by commitPlaylist. Both run only when the service
                    // held the old playlist, so a service playing something else keeps its own.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
                // Runs whether or not the service holds this playlist.
                activity.refreshPlaybackUi();
                
                // Blinking is restarted only when the service holds this playlist and is paused.
                // Playing or stopped states keep the blinker as refreshPlaybackUi left it.
                if ((activity.audioService != null) && activity.isPlaylistPlaying()) {
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.startBlinking();
                        }
                    }
                }
            }
        }
        else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventName)) {
            // Nothing usable was saved, so the playlist is rebuilt by expansion from the resource
            // arrays.
            activity.expandPlaylist();
        }
        else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventName)) {
            // The same test as for a load, likewise made before the replacement.
            boolean playlistIsPlaying =
                (activity.audioService != null) ?
                ((activity.audioService.getPlaylist() != null) ?
                activity.audioService.getPlaylist().isSameAs(activity.playlist) : true) :
                false;
    
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            
            Playlist loadedPlaylist = 
                Audio63082_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
    
                activity.mergePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // Unlike the load branch, this neither saves nor calls refreshPlaybackUi.
                if (playlistIsPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
            }
            // Hidden even when the manager returned no playlist.
            activity.hideRefreshProgress();
        }
        else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventName)) {
            //Do nothing
        }
        else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.ERROR".equals(eventName)) {
            String currentStatus = 
                intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS");
            if (currentStatus != null) {
                // STATUS must name a ManagerStatus constant, or valueOf throws. Only ERROR_EXPANDING
                // has an effect.
                ManagerStatus status = ManagerStatus.valueOf(currentStatus);
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                    
                    // Errors from loading, saving or cancelling leave the UI unchanged.
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
