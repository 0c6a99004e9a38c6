/*
 * Turns stream statistics into the host's track-info fields and opens the track-info dialog, after
 * closing the progress dialog and clearing metadataTask. With real statistics, the title gains the
 * stream title after a blank line. trackInfoShoutcast then gets five lines: online status, current
 * and unique listeners, peak listeners, maximum listeners and bitrate. A null or
 * StreamInfo.empty() result leaves just the item title and an empty stats text. Year, artist and
 * album are always cleared.
 */
package fr.lornelio.ahkamttajwid;

final class PlayerTrackInfoCallback
  implements StreamStatsListener
{
  final Audio63055 audio;
  final AudioItem item;
  
  PlayerTrackInfoCallback(Audio63055 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamStatsLoaded(StreamInfo paramStreamInfo)
  {
    this.audio.removeDialog(Audio63055.PROGRESS_PI);
    this.audio.metadataTask = null;
    // The comparison is by reference, so only the exact empty() instance counts as no data.
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
    {
      // With the platform separator, item title "Radio" and stream title "Song" give "Radio", a
      // blank line, then "Song"; an empty stream title keeps just "Radio".
      String str = System.getProperty("line.separator");
      if (paramStreamInfo.getStreamTitle().length() > 0) {
        this.audio.trackInfoTitle = (this.item.getTitle() + str + str + paramStreamInfo.getStreamTitle());
      } else {
        this.audio.trackInfoTitle = this.item.getTitle();
      }
      // Any nonzero status reads as online and zero as offline; lines are joined by the separator,
      // with none after the bitrate line.
      this.audio.trackInfoShoutcast = new StringBuilder()
        .append(paramStreamInfo.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)).append(str)
        .append(this.audio.getString(R.string.metadata_current_listeners, Integer.valueOf(paramStreamInfo.getCurrentListeners()), Integer.valueOf(paramStreamInfo.getUniqueListeners()))).append(str)
        .append(this.audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(paramStreamInfo.getPeakListeners()))).append(str)
        .append(this.audio.getString(R.string.metadata_max_listeners, Integer.valueOf(paramStreamInfo.getMaxListeners()))).append(str)
        .append(this.audio.getString(R.string.metadata_bitrate, Integer.valueOf(paramStreamInfo.getBitrate()))).toString();
    }
    else
    {
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoShoutcast = "";
    }
    this.audio.trackInfoYear = "";
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoItem = null;
    this.audio.showDialog(Audio63055.TRACK_INFO_PI);
  }
}
