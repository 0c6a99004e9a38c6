package fr.lornelio.ahkamttajwid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection
{
	final Audio63070 player;

	PlayerServiceConnection2(Audio63070 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast requires the bound service to return a ServiceBinder.
		player.audioService = (AudioService) (((ServiceBinder) service).getService());
		player.serviceBound = true;
		player.refreshControls();
		Audio63070.access$3900();
		if (player.audioService.getState() == PlaybackState.Paused)
			Audio63070.access$6400(player);
		if ((player.playlist != null) && (player.audioService != null))
		{
			Playlist playlist = player.audioService.getPlaylist();
			if ((playlist != null) && (playlist.size() != 0))
			{
				// A matching non-empty playlist in the service replaces the local instance; an
				// empty or missing one is replaced by the local playlist instead.
				if (player.playlist.matches(playlist))
				{
					player.playlist = playlist;
					player.audioService.refresh();
					player.audioService.setOptions(Audio63070.access$4600());
					Audio63070.access$4600();
					PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
			}
			else
			{
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refresh();
				player.audioService.setOptions(Audio63070.access$4600());
			}
			Audio63070.access$4600();
			if (player.autoStart)
			{
				Audio63070.access$7200(player);
				Audio63070.access$7300(player);
			}
		}
		Audio63070.access$6700(player);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		player.serviceBound = false;
	}
}
