/*
 * Gathers a track's tags one setter at a time, and each setter returns the builder so calls can
 * chain. build() copies the current values into a new TrackInfo. A tag that was never set stays
 * null, so build() with no setters gives a new all-null object rather than TrackInfo.empty().
 */
package fr.lornelio.ahkamttajwid;

/**
 * Collects the tags read from a track file and builds a TrackInfo from them.
 */
final class TrackMetadataBuilder
{
  private String title;
  private String artist;
  private String album;
  private String year;
  private String duration;
  private String genre;
  
  final TrackMetadataBuilder setTitle(String title)
  {
    this.title = title;
    return this;
  }
  
  final TrackMetadataBuilder setArtist(String artist)
  {
    this.artist = artist;
    return this;
  }
  
  final TrackMetadataBuilder setAlbum(String album)
  {
    this.album = album;
    return this;
  }
  
  final TrackMetadataBuilder setYear(String year)
  {
    this.year = year;
    return this;
  }
  
  final TrackMetadataBuilder setDuration(String duration)
  {
    this.duration = duration;
    return this;
  }
  
  final TrackMetadataBuilder setGenre(String genre)
  {
    this.genre = genre;
    return this;
  }
  
  /**
   * The builder can be reused after build(); later setters affect only later builds.
   */
  final TrackInfo build()
  {
    return new TrackInfo(this.title, this.artist, this.album, this.year, this.duration, this.genre);
  }
}
