package fr.lornelio.ahkamttajwid;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and stats are
 * cleared so an earlier track's values do not remain.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio63082 player;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio63082 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(Audio63082.DIALOG_PROGRESS_INFO_ID);
		player.pendingTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(Audio63082.DIALOG_TRACK_INFO_ID);
	}
}
