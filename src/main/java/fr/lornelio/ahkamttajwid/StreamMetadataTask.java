/*
 * Fetches a stream server's statistics page in an AsyncTask and passes the parsed result back on
 * the UI thread. The stream URL comes in as the first execute argument, and doInBackground reads
 * and parses it through readStreamInfo. For I/O and number errors readStreamInfo does not throw;
 * it returns the shared empty StreamInfo instead. onPostExecute then hands the result to the
 * listener. A cancel clears the listener, so a result that arrives afterwards is dropped.
 */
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
  
  public StreamMetadataTask(StreamStatsListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * The page sits at the root of the stream's server: http://host:8000/live gives
   * http://host:8000/7.html. Its body, possibly wrapped in HTML tags, is
   * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
   * and the song title may itself hold commas. A page that cannot be had or read gives
   * StreamInfo.empty().
   */
  private static StreamInfo readStreamInfo(String uri)
  {
    HttpURLConnection connection = null;
    try
    {
      URL url = new URL(uri);
      // Only the protocol, host and port of the stream URL are kept, and the path is replaced.
      // url.getPort() gives -1 when the URL names no port, and the URL constructor takes -1 as the
      // protocol's default port.
      connection = (HttpURLConnection)new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // Shoutcast serves the audio stream instead of the page to clients that are not browsers
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      in.close();
      // Tags are stripped before the split. The limit of 7 leaves any further commas inside the
      // last field, so "12,1,40,100,9,128,A, B" gives the title "A, B".
      String[] fields = out.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
      // A body with fewer than seven fields falls through to the empty result. A counter that is
      // not a number throws NumberFormatException, which is caught below with the same outcome.
      if (fields.length == 7) {
        return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
      }
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return StreamInfo.empty();
  }
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    // Expects the stream URL as the single argument passed to execute().
    return readStreamInfo((String)params[0]);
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
    StreamInfo info = (StreamInfo)result;
    if ((!isCancelled()) && (this.listener != null)) {
      this.listener.onStreamStatsLoaded(info);
    }
  }
}
