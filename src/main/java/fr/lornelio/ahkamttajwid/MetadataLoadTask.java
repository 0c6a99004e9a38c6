/*
 * Reads tag metadata from one asset file descriptor on a background thread and passes the
 * resulting TrackInfo to a listener on the main thread. readMetadata builds the TrackInfo with
 * MediaMetadataRetriever and falls back to TrackInfo.empty() when the descriptor is null or the
 * retriever throws a runtime exception. Cancelling clears the listener, and onPostExecute checks
 * both the cancel flag and the listener, so a cancelled task delivers nothing.
 */
package fr.lornelio.ahkamttajwid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask
  extends AsyncTask
  implements MetadataProvider
{
  /**
   * Not final, because onCancelled sets it to null.
   */
  private MetadataListener listener;
  
  public MetadataLoadTask(MetadataListener listener)
  {
    this.listener = listener;
  }
  
  private static TrackInfo readMetadata(AssetFileDescriptor... descriptors)
  {
    try
    {
      // Only the first descriptor is read and any others are ignored; an empty array throws, and
      // the outer catch rethrows that unchanged.
      if (descriptors[0] != null)
      {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
          AssetFileDescriptor descriptor = descriptors[0];
          // The start offset and length confine reading to the asset's slice of the descriptor's
          // file.
          retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
          // The album artist stands in for a missing artist
          return new TrackMetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
            .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
            .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
            .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
            .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
            .build();
        }
        catch (IllegalArgumentException e)
        {
          // Both catches print the exception and fall through to the empty result rather than
          // failing the task.
          e.printStackTrace();
        }
        catch (RuntimeException e)
        {
          e.printStackTrace();
        }
        finally
        {
          // release runs on the return path as well as after a caught exception.
          retriever.release();
        }
      }
      return TrackInfo.empty();
    }
    catch (Throwable t)
    {
      // Any throwable, checked or not, leaves unwrapped; sneakyThrow throws itself, so this outer
      // throw is never reached.
      throw sneakyThrow(t);
    }
  }
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    // params[0] must be an AssetFileDescriptor, or the cast fails.
    return readMetadata((AssetFileDescriptor)params[0]);
  }
  
  @Override
  protected final void onCancelled()
  {
    this.listener = null;
  }
  
  @Override
  protected final void onPostExecute(Object result)
  {
    TrackInfo info = (TrackInfo)result;
    // The result may be TrackInfo.empty(), which is passed on as it is.
    if ((!isCancelled()) && (this.listener != null)) {
      this.listener.onMetadataLoaded(info);
    }
  }
  
  // Rethrows any throwable unchanged, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
    throws T
  {
    throw (T)t;
  }
}
