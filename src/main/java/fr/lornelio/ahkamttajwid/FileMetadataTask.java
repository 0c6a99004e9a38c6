/*
 * Runs readMetadata on the AsyncTask background thread with the URI as first parameter, then hands
 * the resulting TrackInfo to the listener on the UI thread. Cancelling through
 * MetadataProvider.cancel leads to onCancelled, which drops the listener, and onPostExecute also
 * checks isCancelled, so a cancelled lookup never reaches the listener.
 */
package fr.lornelio.ahkamttajwid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads tags from a track file given by its URI (an http(s) URL or a file path) off the UI thread
 * and hands them to the listener unless the task was cancelled.
 */
public final class FileMetadataTask
  extends AsyncTask
  implements MetadataProvider
{
  /**
   * Nulled by onCancelled; onPostExecute delivers only while it is still set.
   */
  private MetadataListener listener;
  
  public FileMetadataTask(MetadataListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * A file that cannot be opened or read gives TrackInfo.empty().
   */
  private static TrackInfo readMetadata(String uri)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // Network URIs use the overload that takes request headers, given none here; any other
      // string is passed as a file path.
      if ((uri.startsWith("http://")) || (uri.startsWith("https://"))) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      // The album artist stands in for a missing artist
      return new TrackMetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
        .build();
    }
    catch (RuntimeException e)
    {
      // Covers IllegalArgumentException from setDataSource
      e.printStackTrace();
    }
    finally
    {
      // Runs on every path, including the successful return.
      try
      {
        retriever.release();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached only after a RuntimeException, because the successful path returns the built info
    // once the finally block has released the retriever.
    return TrackInfo.empty();
  }
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    // The URI must be the first execute argument; anything other than a String there fails the
    // cast.
    return readMetadata((String)params[0]);
  }
  
  /**
   * Dropping the listener means a late result is never delivered.
   */
  @Override
  protected final void onCancelled()
  {
    this.listener = null;
  }
  
  @Override
  protected final void onPostExecute(Object result)
  {
    TrackInfo info = (TrackInfo)result;
    if ((!isCancelled()) && (this.listener != null)) {
      this.listener.onMetadataLoaded(info);
    }
  }
}
