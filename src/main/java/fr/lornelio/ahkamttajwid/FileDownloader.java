/*
 * Runs queued download intents one at a time on the IntentService worker thread, streaming each
 * HTTP body into a ".part" file beside the target and renaming it only once complete, so the
 * target path never holds a partial file. The main-thread onStartCommand and the worker share
 * downloadingUri and cancelled: a CANCEL naming the running URI sets the flag, which the copy loop
 * tests before every read. After DOWNLOADING, a request ends with DOWNLOADED, CANCELLED or ERROR.
 */
package fr.lornelio.ahkamttajwid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads the file at FROM_URI to TO_PATH over HTTP, one request at a time on a worker
 * thread. Sends ACCEPT_HEADER as the Accept header and refuses a response whose content type is
 * in UNACCEPTABLE_MIME_TYPES. The data goes to TO_PATH + ".part", renamed to TO_PATH once
 * complete. Broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with
 * ERROR_MESSAGE). The CANCEL action, handled on the main thread, stops the running download of
 * its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Uri of the download now running, or null.
     */
    private volatile String downloadingUri;
    /**
     * Set by a matching CANCEL on the main thread and read by the worker's copy loop; volatile so
     * the worker sees the change without locking.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("fr.lornelio.ahkamttajwid.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
            // Only the download now running can be cancelled; a CANCEL for a URI still waiting in
            // the queue, or arriving after downloadingUri is cleared, changes nothing.
            if ((from != null) && from.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // A CANCEL intent is still queued (and ignored by onHandleIntent), so the service stops
        // once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("fr.lornelio.ahkamttajwid.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
        String to = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH");
        String accept = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", false);
        ArrayList<String> refused =
                intent.getStringArrayListExtra("fr.lornelio.ahkamttajwid.extra.UNACCEPTABLE_MIME_TYPES");
        // Published before any network work so that a CANCEL arriving while connecting already
        // matches; cancelled is reset so a flag left by an earlier download cannot stop this one.
        downloadingUri = from;
        cancelled = false;
        Intent downloading = broadcastIntent("DOWNLOADING", from);
        downloading.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", to);
        sendBroadcast(downloading);
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", accept);
            // getResponseCode performs the request; any status other than 200, 206 included, is
            // reported, for example "HTTP 404 Not Found", and no file is created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(from, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped and the type lower-cased before the lookup, so
                // "Audio/MPEG; charset=x" is compared as "audio/mpeg"; a response with no content
                // type is never refused.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(type)) {
                    broadcastError(from, "Unacceptable content type: " + type);
                    return;
                }
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is tested before each read, so a cancel stops the copy after at most
                // the buffer being read.
                while (!cancelled && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                sendBroadcast(broadcastIntent("CANCELLED", from));
                return;
            }
            // The rename is what makes the file appear under TO_PATH; a failed rename takes the
            // IOException path, which deletes the part file and reports ERROR.
            if (!part.renameTo(new File(to))) {
                throw new IOException("Cannot rename " + part + " to " + to);
            }
            Intent downloaded = broadcastIntent("DOWNLOADED", from);
            downloaded.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", to);
            downloaded.putExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any I/O failure, including a 15 s connect or 30 s read timeout, discards the part
            // file and sends the exception text as ERROR_MESSAGE.
            part.delete();
            broadcastError(from, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit so that a later CANCEL for this URI no longer matches.
            downloadingUri = null;
        }
    }

    /**
     * @return a broadcast of the given FileDownloader event, with the FROM_URI extra.
     */
    private Intent broadcastIntent(String what, String from) {
        Intent intent = new Intent("fr.lornelio.ahkamttajwid.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", from);
        return intent;
    }

    private void broadcastError(String from, String message) {
        Intent intent = broadcastIntent("ERROR", from);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
