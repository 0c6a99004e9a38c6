/*
 * On connect, stores the audio service on the player, refreshes the playback UI, starts the time
 * blinker if playback is paused, and reconciles the player's playlist with the service's. It then
 * launches a CacheRefreshTask2 to sync cache statuses. On disconnect only the bound flag is
 * cleared, and audioService keeps its reference.
 */
package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection
{
	final Audio63082 player;

	PlayerServiceConnection2(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		player.audioService = (AudioService) (((ServiceBinder) service).getService());
		player.serviceBound = true;
		player.refreshPlaybackUi();
		if (player.audioService.getState() == PlaybackState.Paused)
			player.timeBlinker.startBlinking();
		if ((player.playlist != null) && (player.audioService != null))
		{
			Playlist playlist = player.audioService.getPlaylist();
			// A non-empty service playlist is adopted only if it matches the player's; if the
			// service has none, or an empty one, the player's playlist is pushed to the service. A
			// non-empty playlist that does not match is left alone on both sides.
			if ((playlist != null) && (playlist.size() != 0))
			{
				if (player.playlist.matches(playlist))
				{
					player.playlist = playlist;
					player.audioService.commitPlaylist();
					player.audioService.setAutoPlay(Audio63082.sInitialized);
					PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
			}
			else
			{
				player.audioService.setPlaylist(player.playlist);
				player.audioService.commitPlaylist();
				player.audioService.setAutoPlay(Audio63082.sInitialized);
			}
			if (player.autoStartPlayback)
			{
				player.needsPlaybackSync = true;
				player.updateListAdapter(player.getListView());
			}
		}
		player.loadTask = new CacheRefreshTask2();
		player.loadTask.player = player;
		player.loadTask.execute();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		player.serviceBound = false;
	}
}
