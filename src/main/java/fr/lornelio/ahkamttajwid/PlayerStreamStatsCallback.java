package fr.lornelio.ahkamttajwid;

final class PlayerStreamStatsCallback implements StreamStatsListener
{
	final Audio63070 player;
	final AudioItem item;

	PlayerStreamStatsCallback(Audio63070 player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onStreamStats(StreamInfo info)
	{
		player.removeDialog(3);
		Audio63070.access$4400(player);
		// This compares by reference with what StreamInfo.empty() returns; that value or null
		// gives just the title and no stats.
		if ((info != null) && (info != StreamInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			// A song title follows a blank line, so with item "Radio" and song "Tune" the title is
			// "Radio", two separators, then "Tune".
			if (info.getSongTitle().length() > 0)
				player.infoTitle = item.getTitle() + separator + separator + info.getSongTitle();
			else
				player.infoTitle = item.getTitle();
			// A nonzero status shows as online; the five stat lines are joined with the platform
			// line separator.
			player.infoStats = (info.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline)) + separator +
					player.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator +
					player.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator +
					player.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator +
					player.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		else
		{
			player.infoTitle = item.getTitle();
			player.infoStats = "";
		}
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoDescription = item.getDescription();
		Audio63070.access$4800(player);
		player.infoDialogShown = true;
		Audio63070.access$5100(player);
		player.showDialog(2);
	}
}
