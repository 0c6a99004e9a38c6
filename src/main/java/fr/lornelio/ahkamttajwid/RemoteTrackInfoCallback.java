/*
 * Turns stream statistics into Audio63082's track-info fields and opens its track-info dialog,
 * after closing the progress dialog and clearing pendingTask. Real statistics add the stream title
 * below a blank line and fill a five-line stats text; a null or StreamInfo.empty() result keeps
 * the item title and empty stats. Year, artist and album are always emptied, and pendingItem is
 * cleared just before the dialog is requested.
 */
package fr.lornelio.ahkamttajwid;

final class RemoteTrackInfoCallback
  implements StreamStatsListener
{
  final Audio63082 audio;
  final AudioItem item;
  
  RemoteTrackInfoCallback(Audio63082 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamStatsLoaded(StreamInfo paramStreamInfo)
  {
    this.audio.removeDialog(Audio63082.DIALOG_PROGRESS_INFO_ID);
    this.audio.pendingTask = null;
    // empty() is compared by reference, so only that exact instance takes the fallback branch.
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
    {
      // For item "Radio" and stream title "Song", the title becomes "Radio", a blank line, "Song";
      // an empty stream title leaves "Radio".
      String str = System.getProperty("line.separator");
      if (paramStreamInfo.getStreamTitle().length() > 0) {
        this.audio.trackInfoTitle = (this.item.getTitle() + str + str + paramStreamInfo.getStreamTitle());
      } else {
        this.audio.trackInfoTitle = this.item.getTitle();
      }
      // Nonzero status reads as online and zero as offline; the five lines are separated by the
      // platform separator, with none after bitrate.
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
    this.audio.pendingItem = null;
    this.audio.showDialog(Audio63082.DIALOG_TRACK_INFO_ID);
  }
}
