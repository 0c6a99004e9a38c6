/*
 * Called at most once per FileMetadataTask, on the UI thread.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Receives the tags read from a track file.
 */
interface MetadataListener
{
  void onMetadataLoaded(TrackInfo info);
}
