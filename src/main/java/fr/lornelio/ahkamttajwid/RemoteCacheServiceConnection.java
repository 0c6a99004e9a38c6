package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for the remote player and asks it to load that player's own cache file.
 */
final class RemoteCacheServiceConnection
  implements ServiceConnection
{
  final RemoteAudioPlayerActivity audio;
  
  RemoteCacheServiceConnection(RemoteAudioPlayerActivity paramRemoteAudioPlayerActivity)
  {
    this.audio = paramRemoteAudioPlayerActivity;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.audio.cacheBound = true;
    // This name differs from the one CacheServiceConnection loads, so each player keeps separate
    // cache data.
    this.audio.cacheService.requestLoad("Audio63062_cache.dat");
    RemoteAudioPlayerActivity.access$4600();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // The flag drops before access$7400 and access$4600 run.
    this.audio.cacheBound = false;
    RemoteAudioPlayerActivity.access$7400(this.audio);
    RemoteAudioPlayerActivity.access$4600();
  }
}
