/*
 * Runs when the player service binds for Audio63082. It stores the service, refreshes the playback
 * UI and starts the time blinker if paused. It then matches the playlists of activity and service,
 * and starts a fresh CacheRefreshTask2. A non-empty service playlist replaces the activity's one
 * only when shouldReplaceWith approves, and the adapter is repointed to it. An empty or absent one
 * is overwritten with the activity's list. A disconnect only clears serviceBound.
 */
package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RemotePlayerServiceConnection
  implements ServiceConnection
{
  final Audio63082 audio;
  
  RemotePlayerServiceConnection(Audio63082 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.audioService = ((AudioService)((ServiceBinder)paramIBinder).getService());
    this.audio.serviceBound = true;
    this.audio.refreshPlaybackUi();
    if (this.audio.audioService.getState() == PlaybackState.Paused) {
      this.audio.timeBlinker.startBlinking();
    }
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // An empty service playlist counts as none, so the activity's list is pushed to the service.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        if (this.audio.playlist.shouldReplaceWith(servicePlaylist))
        {
          this.audio.playlist = servicePlaylist;
          this.audio.audioService.commitPlaylist();
          this.audio.audioService.setAutoPlay(Audio63082.sInitialized);
          PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        // commitPlaylist and setAutoPlay with sInitialized follow in both branches.
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.commitPlaylist();
        this.audio.audioService.setAutoPlay(Audio63082.sInitialized);
      }
      // With autoStartPlayback set, needsPlaybackSync is raised and the list adapter updated; this
      // happens only when a playlist exists.
      if (this.audio.autoStartPlayback)
      {
        this.audio.needsPlaybackSync = true;
        this.audio.updateListAdapter(this.audio.getListView());
      }
    }
    // A new task is built on each connect, and player is assigned before execute so the background
    // work has its activity.
    this.audio.loadTask = new CacheRefreshTask2();
    this.audio.loadTask.player = this.audio;
    this.audio.loadTask.execute();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.audio.serviceBound = false;
  }
}
