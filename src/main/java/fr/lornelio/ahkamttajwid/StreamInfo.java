/*
 * Holds one snapshot of a stream server's statistics: six integer counters and the playing title,
 * set once in the constructor and read through getters. A single shared instance stands for "no
 * data", and callers tell it apart by reference rather than by its values.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Statistics of a Shoutcast stream, as its server's 7.html page gives them.
 */
final class StreamInfo
{
  // Callers compare with this instance by reference to tell "no data" apart
  private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
  
  private final int currentListeners;
  private final int status;
  private final int peakListeners;
  private final int maxListeners;
  private final int uniqueListeners;
  private final int bitrate;
  private final String streamTitle;
  
  StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle;
  }
  
  /**
   * Always returns the same object, so == against it means the page gave nothing. A real reading
   * whose counters are all zero is still a different object and is not mistaken for it.
   */
  static StreamInfo empty()
  {
    return EMPTY;
  }
  
  // Non-zero while the source is connected
  int getStatus()
  {
    return this.status;
  }
  
  int getCurrentListeners()
  {
    return this.currentListeners;
  }
  
  int getPeakListeners()
  {
    return this.peakListeners;
  }
  
  int getMaxListeners()
  {
    return this.maxListeners;
  }
  
  int getUniqueListeners()
  {
    return this.uniqueListeners;
  }
  
  // Kilobits per second
  int getBitrate()
  {
    return this.bitrate;
  }
  
  // The song now playing, never null
  String getStreamTitle()
  {
    return this.streamTitle;
  }
}
