/*
 * Binds Audio63082 to the cache service. On connect it stores the service in cacheService, marks
 * it bound and passes its own fixed file name to requestLoad; on disconnect it clears both.
 */
package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RemoteCacheServiceConnection
  implements ServiceConnection
{
  final Audio63082 audio;
  
  RemoteCacheServiceConnection(Audio63082 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.audio.cacheBound = true;
    // requestLoad is called only after cacheService and cacheBound are set, so the activity
    // already sees a bound service.
    this.audio.cacheService.requestLoad("Audio63062_cache.dat");
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // The flag drops before the service reference is cleared.
    this.audio.cacheBound = false;
    this.audio.cacheService = null;
  }
}
