/*
 * Callback that a StreamMetadataTask calls on the UI thread with each completed reading.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Receives the statistics read from a live stream's server.
 */
interface StreamStatsListener
{
  void onStreamStatsLoaded(StreamInfo info);
}
