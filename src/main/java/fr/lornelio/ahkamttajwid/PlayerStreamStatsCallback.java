/*
 * Receives stream statistics for one item and fills in the track-info dialog state. When a stream
 * title exists, it is appended to the item title after a blank line, and a multi-line statistics
 * block is built from string resources. Artist, album and year are cleared. A null or empty result
 * shows only the item title.
 */
package fr.lornelio.ahkamttajwid;

final class PlayerStreamStatsCallback implements StreamStatsListener
{
	final Audio63082 player;
	final AudioItem item;

	PlayerStreamStatsCallback(Audio63082 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onStreamStatsLoaded(StreamInfo info)
	{
		player.removeDialog(Audio63082.DIALOG_PROGRESS_INFO_ID);
		player.pendingTask = null;
		if ((info != null) && (info != StreamInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0)
				player.trackInfoTitle = item.getTitle() + separator + separator + info.getStreamTitle();
			else
				player.trackInfoTitle = item.getTitle();
			// A status of 0 reads as offline and any other value as online; the five lines are
			// joined with the system line separator, with none after the last.
			player.trackInfoShoutcast = (info.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline)) + separator +
					player.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator +
					player.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator +
					player.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator +
					player.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		else
		{
			player.trackInfoTitle = item.getTitle();
			player.trackInfoShoutcast = "";
		}
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoDescription = item.getDescription();
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingItem = null;
		player.showDialog(Audio63082.DIALOG_TRACK_INFO_ID);
	}
}
