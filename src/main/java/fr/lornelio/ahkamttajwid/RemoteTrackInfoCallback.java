package fr.lornelio.ahkamttajwid;

/**
 * Remote counterpart of PlayerTrackInfoCallback. It fills the info dialog from stream statistics
 * and shows it.
 */
final class RemoteTrackInfoCallback
  implements StreamStatsListener
{
  final RemoteAudioPlayerActivity audio;
  final AudioItem item;
  
  RemoteTrackInfoCallback(RemoteAudioPlayerActivity paramRemoteAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.audio = paramRemoteAudioPlayerActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onStreamStatsLoaded(StreamInfo paramStreamInfo)
  {
    this.audio.removeDialog(3);
    RemoteAudioPlayerActivity.access$4400(this.audio);
    // Reference comparison: only the exact StreamInfo.empty() instance counts as no data.
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
    {
      String str = System.getProperty("line.separator");
      // Example: title "A" and stream title "B" give "A", a blank line, then "B".
      if (paramStreamInfo.getStreamTitle().length() > 0) {
        this.audio.metadataText = (this.item.getTitle() + str + str + paramStreamInfo.getStreamTitle());
      } else {
        this.audio.metadataText = this.item.getTitle();
      }
      // Any non-zero status reads as online. The listener text is five lines joined by the system
      // line separator.
      this.audio.listenerText = new StringBuilder()
        .append(paramStreamInfo.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)).append(str)
        .append(this.audio.getString(R.string.metadata_current_listeners, Integer.valueOf(paramStreamInfo.getCurrentListeners()), Integer.valueOf(paramStreamInfo.getUniqueListeners()))).append(str)
        .append(this.audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(paramStreamInfo.getPeakListeners()))).append(str)
        .append(this.audio.getString(R.string.metadata_max_listeners, Integer.valueOf(paramStreamInfo.getMaxListeners()))).append(str)
        .append(this.audio.getString(R.string.metadata_bitrate, Integer.valueOf(paramStreamInfo.getBitrate()))).toString();
    }
    else
    {
      this.audio.metadataText = this.item.getTitle();
      this.audio.listenerText = "";
    }
    this.audio.titleText = "";
    this.audio.artistText = "";
    this.audio.albumText = "";
    this.audio.extraText = this.item.getDescription();
    RemoteAudioPlayerActivity.access$4800(this.audio);
    // Set before showDialog(2), in the same order as the other info callbacks.
    this.audio.dialogPending = true;
    RemoteAudioPlayerActivity.access$5100(this.audio);
    this.audio.showDialog(2);
  }
}
