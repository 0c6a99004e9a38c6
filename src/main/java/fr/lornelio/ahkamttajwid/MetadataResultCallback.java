/*
 * Fills the host's track-info fields from loaded TrackInfo and opens the track-info dialog, after
 * closing the progress dialog and clearing metadataTask. Title and description come from the item;
 * year, artist and album come from the info, or are empty strings when it is null. The stream
 * stats text is always cleared.
 */
package fr.lornelio.ahkamttajwid;

final class MetadataResultCallback
  implements MetadataListener
{
  final Audio63055 audio;
  final AudioItem item;
  
  MetadataResultCallback(Audio63055 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo info)
  {
    this.audio.removeDialog(Audio63055.PROGRESS_PI);
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    if (info != null)
    {
      this.audio.trackInfoYear = info.getYear();
      this.audio.trackInfoArtist = info.getArtist();
      this.audio.trackInfoAlbum = info.getAlbum();
    }
    else
    {
      this.audio.trackInfoYear = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoItem = null;
    // The dialog is requested last, once every field is filled, the scroll position is back at the
    // top and showingTrackInfo is true.
    this.audio.showDialog(Audio63055.TRACK_INFO_PI);
  }
}
