/*
 * Shows the track-info dialog with only the item's title and description. It first closes the
 * progress dialog and clears metadataTask. Year, artist, album and stream stats are emptied, and
 * the scroll position is reset to the top.
 */
package fr.lornelio.ahkamttajwid;

final class ResetTrackInfoRunnable
  implements Runnable
{
  final Audio63055 audio;
  final AudioItem item;
  
  ResetTrackInfoRunnable(Audio63055 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio63055.PROGRESS_PI);
    this.audio.metadataTask = null;
    // Here trackInfoItem is cleared before the fields are filled, unlike in the info callbacks.
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoYear = "";
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // showDialog comes last, after showingTrackInfo is set.
    this.audio.showDialog(Audio63055.TRACK_INFO_PI);
  }
}
