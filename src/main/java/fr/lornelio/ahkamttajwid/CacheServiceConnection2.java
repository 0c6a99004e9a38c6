/*
 * Connects the player to the cache service. On connect it stores the service, marks it bound and
 * asks it to load its state from a fixed data file; on disconnect it clears both the flag and the
 * reference.
 */
package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection
{
	final Audio63082 player;

	CacheServiceConnection2(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		player.cacheService = (AudioCacheService) (((ServiceBinder) service).getService());
		player.cacheBound = true;
		player.cacheService.requestLoad("Audio63070_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		player.cacheBound = false;
		player.cacheService = null;
	}
}
