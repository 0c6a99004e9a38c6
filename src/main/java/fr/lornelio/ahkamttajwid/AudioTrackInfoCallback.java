package fr.lornelio.ahkamttajwid;

/**
 * Fills the info fields from fetched track metadata, then replaces dialog 3 with dialog 2.
 */
final class AudioTrackInfoCallback implements MetadataListener
{
	final Audio63062 player;
	final AudioItem item;

	AudioTrackInfoCallback(Audio63062 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audio63062.access$4400(player);
		player.infoTitle = item.getTitle();
		// A null result still opens the dialog, with empty artist, album and genre.
		if (null != info)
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
		Audio63062.access$4800(player);
		player.infoDialogShown = true;
		Audio63062.access$5100(player);
		player.showDialog(2);
	}
}
