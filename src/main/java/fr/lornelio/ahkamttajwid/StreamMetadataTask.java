package fr.lornelio.ahkamttajwid;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's statistics from the server's 7.html page off the UI thread and hands
 * them to the listener unless the task was cancelled.
 */
public final class StreamMetadataTask
  extends AsyncTask
  implements MetadataProvider
{
  // A server that never answers would otherwise hold up every later AsyncTask
  private static final int TIMEOUT_MS = 15000;
  
  private StreamStatsListener listener;
  
  public StreamMetadataTask(StreamStatsListener paramStreamStatsListener)
  {
    this.listener = paramStreamStatsListener;
  }
  
  /**
   * The page sits at the root of the stream's server: http://host:8000/live gives
   * http://host:8000/7.html. Its body, possibly wrapped in HTML tags, is
   * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
   * and the song title may itself hold commas. A page that cannot be had or read gives
   * StreamInfo.empty().
   */
  private static StreamInfo readStreamInfo(String paramString)
  {
    HttpURLConnection localHttpURLConnection = null;
    try
    {
      URL localURL = new URL(paramString);
      localHttpURLConnection = (HttpURLConnection)new URL(localURL.getProtocol(), localURL.getHost(), localURL.getPort(), "/7.html").openConnection();
      localHttpURLConnection.setConnectTimeout(TIMEOUT_MS);
      localHttpURLConnection.setReadTimeout(TIMEOUT_MS);
      // Shoutcast serves the audio stream instead of the page to clients that are not browsers
      localHttpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
      InputStream localInputStream = localHttpURLConnection.getInputStream();
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      byte[] arrayOfByte = new byte[1024];
      int i;
      while ((i = localInputStream.read(arrayOfByte)) != -1) {
        localByteArrayOutputStream.write(arrayOfByte, 0, i);
      }
      localInputStream.close();
      String[] arrayOfString = localByteArrayOutputStream.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
      if (arrayOfString.length == 7) {
        return new StreamInfo(Integer.parseInt(arrayOfString[0].trim()), Integer.parseInt(arrayOfString[1].trim()), Integer.parseInt(arrayOfString[2].trim()), Integer.parseInt(arrayOfString[3].trim()), Integer.parseInt(arrayOfString[4].trim()), Integer.parseInt(arrayOfString[5].trim()), arrayOfString[6].trim());
      }
    }
    catch (NumberFormatException localNumberFormatException)
    {
      localNumberFormatException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
    }
    return StreamInfo.empty();
  }
  
  @Override
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return readStreamInfo((String)paramArrayOfObject[0]);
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
    StreamInfo localStreamInfo = (StreamInfo)paramObject;
    if ((!isCancelled()) && (this.listener != null)) {
      this.listener.onStreamStatsLoaded(localStreamInfo);
    }
  }
}
