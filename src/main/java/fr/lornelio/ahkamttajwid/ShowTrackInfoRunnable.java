package fr.lornelio.ahkamttajwid;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, genre and stats are
 * cleared so an earlier track's values do not remain.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio63062 player;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio63062 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audio63062.access$4400(player);
		Audio63062.access$5100(player);
		player.infoTitle = item.getTitle();
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoStats = "";
		player.infoDescription = item.getDescription();
		Audio63062.access$4800(player);
		player.infoDialogShown = true;
		player.showDialog(2);
	}
}
