package fr.lornelio.ahkamttajwid;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, genre and stats are
 * cleared so an earlier track's values do not remain.
 */
final class PlayerShowTrackInfoRunnable implements Runnable
{
	final Audio63070 player;
	final AudioItem item;

	PlayerShowTrackInfoRunnable(Audio63070 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audio63070.access$4400(player);
		Audio63070.access$5100(player);
		player.infoTitle = item.getTitle();
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoStats = "";
		player.infoDescription = item.getDescription();
		Audio63070.access$4800(player);
		player.infoDialogShown = true;
		player.showDialog(2);
	}
}
