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
  
  final TrackMetadataBuilder setTitle(String paramString)
  {
    this.title = paramString;
    return this;
  }
  
  final TrackMetadataBuilder setArtist(String paramString)
  {
    this.artist = paramString;
    return this;
  }
  
  final TrackMetadataBuilder setAlbum(String paramString)
  {
    this.album = paramString;
    return this;
  }
  
  final TrackMetadataBuilder setYear(String paramString)
  {
    this.year = paramString;
    return this;
  }
  
  final TrackMetadataBuilder setDuration(String paramString)
  {
    this.duration = paramString;
    return this;
  }
  
  final TrackMetadataBuilder setGenre(String paramString)
  {
    this.genre = paramString;
    return this;
  }
  
  final TrackInfo build()
  {
    return new TrackInfo(this.title, this.artist, this.album, this.year, this.duration, this.genre);
  }
}
