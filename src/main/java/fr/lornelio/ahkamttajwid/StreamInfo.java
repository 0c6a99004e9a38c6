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
  
  StreamInfo(int paramCurrentListeners, int paramStatus, int paramPeakListeners, int paramMaxListeners, int paramUniqueListeners, int paramBitrate, String paramStreamTitle)
  {
    this.currentListeners = paramCurrentListeners;
    this.status = paramStatus;
    this.peakListeners = paramPeakListeners;
    this.maxListeners = paramMaxListeners;
    this.uniqueListeners = paramUniqueListeners;
    this.bitrate = paramBitrate;
    this.streamTitle = paramStreamTitle;
  }
  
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
