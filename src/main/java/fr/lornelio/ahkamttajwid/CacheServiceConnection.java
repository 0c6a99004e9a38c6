package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load this activity's cache file.
 */
final class CacheServiceConnection
  implements ServiceConnection
{
  final AudioPlayerActivity audio;
  
  CacheServiceConnection(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.audio = paramAudioPlayerActivity;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.audio.cacheBound = true;
    // RemoteCacheServiceConnection loads a different file name, so the two players keep separate
    // cache data.
    this.audio.cacheService.requestLoad("Audio63055_cache.dat");
    AudioPlayerActivity.access$4600();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.audio.cacheBound = false;
    AudioPlayerActivity.access$7400(this.audio);
    AudioPlayerActivity.access$4600();
  }
}
