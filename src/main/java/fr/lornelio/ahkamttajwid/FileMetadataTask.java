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
  private MetadataListener listener;
  
  public FileMetadataTask(MetadataListener paramMetadataListener)
  {
    this.listener = paramMetadataListener;
  }
  
  /**
   * A file that cannot be opened or read gives TrackInfo.empty().
   */
  private static TrackInfo readMetadata(String paramString)
  {
    MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
    try
    {
      if ((paramString.startsWith("http://")) || (paramString.startsWith("https://"))) {
        localMediaMetadataRetriever.setDataSource(paramString, new HashMap<String, String>());
      } else {
        localMediaMetadataRetriever.setDataSource(paramString);
      }
      // Keys: 7 title, 2 artist (13 album artist as fallback), 1 album, 8 year, 9 duration, 6 genre
      return new TrackMetadataBuilder().setTitle(localMediaMetadataRetriever.extractMetadata(7))
        .setArtist(localMediaMetadataRetriever.extractMetadata(2) != null ? localMediaMetadataRetriever.extractMetadata(2) : localMediaMetadataRetriever.extractMetadata(13))
        .setAlbum(localMediaMetadataRetriever.extractMetadata(1))
        .setYear(localMediaMetadataRetriever.extractMetadata(8))
        .setDuration(localMediaMetadataRetriever.extractMetadata(9))
        .setGenre(localMediaMetadataRetriever.extractMetadata(6))
        .build();
    }
    catch (RuntimeException localRuntimeException)
    {
      // Covers IllegalArgumentException from setDataSource
      localRuntimeException.printStackTrace();
    }
    finally
    {
      // Runs on every path, including the successful return.
      try
      {
        localMediaMetadataRetriever.release();
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    return TrackInfo.empty();
  }
  
  @Override
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return readMetadata((String)paramArrayOfObject[0]);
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
  protected final void onPostExecute(Object paramObject)
  {
    TrackInfo localTrackInfo = (TrackInfo)paramObject;
    if ((!isCancelled()) && (this.listener != null)) {
      this.listener.onMetadataLoaded(localTrackInfo);
    }
  }
}
