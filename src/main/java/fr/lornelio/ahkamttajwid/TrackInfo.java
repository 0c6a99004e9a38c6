/*
 * Carries the six text tags of a track, fixed at construction and read through getters;
 * TrackMetadataBuilder fills it field by field. A shared instance with every tag null stands for a
 * file whose tags could not be read. Because it is a single object, callers can tell it apart by
 * reference.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Tags of one track file. A tag the file does not hold is null.
 */
final class TrackInfo
{
  private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null, null);
  
  private final String title;
  private final String artist;
  private final String album;
  private final String year;
  /**
   * Kept as text, so a caller that needs a number must parse it and handle null.
   */
  private final String duration;
  private final String genre;
  
  TrackInfo(String title, String artist, String album, String year, String duration, String genre)
  {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.duration = duration;
    this.genre = genre;
  }
  
  /**
   * The one shared instance that stands for "no tags could be read".
   */
  static TrackInfo empty()
  {
    return EMPTY;
  }
  
  String getTitle()
  {
    return this.title;
  }
  
  String getArtist()
  {
    return this.artist;
  }
  
  String getAlbum()
  {
    return this.album;
  }
  
  String getYear()
  {
    return this.year;
  }
  
  // Milliseconds, as the text MediaMetadataRetriever gives
  String getDuration()
  {
    return this.duration;
  }
  
  String getGenre()
  {
    return this.genre;
  }
}
