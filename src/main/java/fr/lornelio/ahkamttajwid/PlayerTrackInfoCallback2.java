package fr.lornelio.ahkamttajwid;

/**
 * Fills the info fields from fetched track metadata, then replaces dialog 3 with dialog 2.
 */
final class PlayerTrackInfoCallback2 implements MetadataListener
{
	final Audio63070 player;
	final AudioItem item;

	PlayerTrackInfoCallback2(Audio63070 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audio63070.access$4400(player);
		player.infoTitle = item.getTitle();
		// A null result still opens the dialog, with empty artist, album and genre.
		if (info != null)
		{
			player.infoArtist = info.getArtist();
			player.infoAlbum = info.getAlbum();
			player.infoGenre = info.getGenre();
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoStats = "";
		player.infoDescription = item.getDescription();
		Audio63070.access$4800(player);
		player.infoDialogShown = true;
		Audio63070.access$5100(player);
		player.showDialog(2);
	}
}
