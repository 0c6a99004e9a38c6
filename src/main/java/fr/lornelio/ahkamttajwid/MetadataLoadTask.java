package fr.lornelio.ahkamttajwid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tags from an asset file off the UI thread and hands them to the listener unless the task
 * was cancelled.
 */
public final class MetadataLoadTask
  extends AsyncTask
  implements MetadataProvider
{
  private MetadataListener listener;
  
  public MetadataLoadTask(MetadataListener paramMetadataListener)
  {
    this.listener = paramMetadataListener;
  }
  
  /**
   * Only the first descriptor is read, and a null one gives TrackInfo.empty(). An empty array
   * throws, and the throwable is rethrown unchanged.
   */
  private static TrackInfo readMetadata(AssetFileDescriptor... paramVarArgs)
  {
    try
    {
      if (paramVarArgs[0] != null)
      {
        MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
        try
        {
          AssetFileDescriptor localAssetFileDescriptor = paramVarArgs[0];
          localMediaMetadataRetriever.setDataSource(localAssetFileDescriptor.getFileDescriptor(), localAssetFileDescriptor.getStartOffset(), localAssetFileDescriptor.getLength());
          // Keys: 7 title, 2 artist (13 album artist as fallback), 1 album, 8 year, 9 duration, 6 genre
          return new TrackMetadataBuilder().setTitle(localMediaMetadataRetriever.extractMetadata(7))
            .setArtist(localMediaMetadataRetriever.extractMetadata(2) != null ? localMediaMetadataRetriever.extractMetadata(2) : localMediaMetadataRetriever.extractMetadata(13))
            .setAlbum(localMediaMetadataRetriever.extractMetadata(1))
            .setYear(localMediaMetadataRetriever.extractMetadata(8))
            .setDuration(localMediaMetadataRetriever.extractMetadata(9))
            .setGenre(localMediaMetadataRetriever.extractMetadata(6))
            .build();
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          // This catch must stay ahead of RuntimeException, its superclass, or the code does not
          // compile. Either failure falls through to TrackInfo.empty().
          localIllegalArgumentException.printStackTrace();
        }
        catch (RuntimeException localRuntimeException)
        {
          localRuntimeException.printStackTrace();
        }
        finally
        {
          // Runs on every path, including the successful return.
          localMediaMetadataRetriever.release();
        }
      }
      return TrackInfo.empty();
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  @Override
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return readMetadata((AssetFileDescriptor)paramArrayOfObject[0]);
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
  
  // Rethrows any throwable unchanged, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable)
    throws T
  {
    throw (T)paramThrowable;
  }
}
