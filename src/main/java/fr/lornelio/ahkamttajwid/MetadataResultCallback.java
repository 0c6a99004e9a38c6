package fr.lornelio.ahkamttajwid;

/**
 * Fills the info dialog from file tags and shows it.
 */
final class MetadataResultCallback
  implements MetadataListener
{
  final AudioPlayerActivity audio;
  final AudioItem item;
  
  MetadataResultCallback(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.audio = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    AudioPlayerActivity.access$4400(this.audio);
    this.audio.metadataText = this.item.getTitle();
    // With no track info, the tag fields are blanked rather than left over from an earlier dialog.
    if (paramTrackInfo != null)
    {
      this.audio.titleText = paramTrackInfo.getTitle();
      this.audio.artistText = paramTrackInfo.getArtist();
      this.audio.albumText = paramTrackInfo.getAlbum();
    }
    else
    {
      this.audio.titleText = "";
      this.audio.artistText = "";
      this.audio.albumText = "";
    }
    // Cleared because listener counts come only from stream statistics.
    this.audio.listenerText = "";
    this.audio.extraText = this.item.getDescription();
    AudioPlayerActivity.access$4800(this.audio);
    this.audio.dialogPending = true;
    AudioPlayerActivity.access$5100(this.audio);
    this.audio.showDialog(2);
  }
}
