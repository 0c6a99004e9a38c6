/*
 * Turns the metadata loaded for one item into track-info dialog state. It removes the progress
 * dialog and clears the pending task and item. It then copies the title, description and, if
 * available, artist, album and year onto the player before showing the dialog.
 */
package fr.lornelio.ahkamttajwid;

final class PlayerTrackInfoCallback2 implements MetadataListener
{
	final Audio63082 player;
	final AudioItem item;

	PlayerTrackInfoCallback2(Audio63082 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info)
	{
		player.removeDialog(Audio63082.DIALOG_PROGRESS_INFO_ID);
		player.pendingTask = null;
		player.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null)
		{
			player.trackInfoArtist = info.getArtist();
			player.trackInfoAlbum = info.getAlbum();
			player.trackInfoYear = info.getYear();
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		// Stream statistics are emptied so an earlier stream item's values do not appear for this
		// track.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingItem = null;
		player.showDialog(Audio63082.DIALOG_TRACK_INFO_ID);
	}
}
