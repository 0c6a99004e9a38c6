package fr.lornelio.ahkamttajwid;

/**
 * Shows the info dialog with only the item's title and description, clearing all tag and listener
 * fields.
 */
final class ResetTrackInfoRunnable
  implements Runnable
{
  final AudioPlayerActivity audio;
  final AudioItem item;
  
  ResetTrackInfoRunnable(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.audio = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    AudioPlayerActivity.access$4400(this.audio);
    // Here access$5100 runs before the fields are filled, unlike in the info callbacks.
    AudioPlayerActivity.access$5100(this.audio);
    this.audio.metadataText = this.item.getTitle();
    this.audio.titleText = "";
    this.audio.artistText = "";
    this.audio.albumText = "";
    this.audio.listenerText = "";
    this.audio.extraText = this.item.getDescription();
    AudioPlayerActivity.access$4800(this.audio);
    this.audio.dialogPending = true;
    this.audio.showDialog(2);
  }
}
