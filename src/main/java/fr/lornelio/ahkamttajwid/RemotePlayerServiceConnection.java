package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Remote counterpart of PlayerServiceConnection. It binds the audio service and reconciles its
 * playlist with the activity's.
 */
final class RemotePlayerServiceConnection
  implements ServiceConnection
{
  final RemoteAudioPlayerActivity audio;
  
  RemotePlayerServiceConnection(RemoteAudioPlayerActivity paramRemoteAudioPlayerActivity)
  {
    this.audio = paramRemoteAudioPlayerActivity;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // The binder must be a ServiceBinder holding an AudioService, or this cast throws.
    this.audio.audioService = ((AudioService)((ServiceBinder)paramIBinder).getService());
    this.audio.serviceBound = true;
    this.audio.onAudioServiceBound();
    RemoteAudioPlayerActivity.access$3900();
    if (this.audio.audioService.getPlaybackState() == PlaybackState.Paused) {
      RemoteAudioPlayerActivity.access$6400(this.audio);
    }
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist localPlaylist = this.audio.audioService.getPlaylist();
      // A non-empty service playlist wins only if shouldReplaceWith allows it. An empty or missing
      // one is replaced by the activity's playlist.
      if ((localPlaylist != null) && (localPlaylist.size() != 0))
      {
        if (this.audio.playlist.shouldReplaceWith(localPlaylist))
        {
          this.audio.playlist = localPlaylist;
          this.audio.audioService.reloadPlaylist();
          this.audio.audioService.configure(RemoteAudioPlayerActivity.access$4600());
          RemoteAudioPlayerActivity.access$4600();
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (localPlaylistAdapter != null) {
            localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
      }
      else
      {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.reloadPlaylist();
        this.audio.audioService.configure(RemoteAudioPlayerActivity.access$4600());
      }
      RemoteAudioPlayerActivity.access$4600();
      // Runs after the playlist sync, so the resume steps see the final playlist.
      if (this.audio.resumeOnConnect)
      {
        RemoteAudioPlayerActivity.access$7200(this.audio);
        RemoteAudioPlayerActivity.access$7300(this.audio);
      }
    }
    RemoteAudioPlayerActivity.access$6700(this.audio);
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Only the flag is cleared. audioService keeps its last reference.
    this.audio.serviceBound = false;
  }
}
