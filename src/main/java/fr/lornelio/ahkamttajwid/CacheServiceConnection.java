/*
 * Binds the host activity to the cache service. On connect it stores the service, marks it bound
 * and passes a fixed file name to requestLoad; on disconnect it clears both.
 */
package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
  implements ServiceConnection
{
  final Audio63055 audio;
  
  CacheServiceConnection(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.audio.cacheBound = true;
    // requestLoad runs only after the field and the flag are set.
    this.audio.audioCacheService.requestLoad("Audio63055_cache.dat");
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.audio.cacheBound = false;
    // CacheRefreshTask checks this field for null, so after a disconnect it does no cache work and
    // reports no change.
    this.audio.audioCacheService = null;
  }
}
