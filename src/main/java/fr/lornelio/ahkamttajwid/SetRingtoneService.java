/*
 * Each intent runs on the IntentService worker: copyAudio picks the public folder for the sound
 * type and copies the audio into it, addToMediaStore registers the copy, and RingtoneManager makes
 * the returned URI the default for that type. The steps run in that order because each needs the
 * previous result. The result broadcast carries no extras; only its action tells success from
 * failure.
 */
package fr.lornelio.ahkamttajwid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a playlist item's audio (an asset of the playlist folder, or a remote file) to the shared
 * ringtones, notifications or alarms folder, registers it with the media store as that sound type
 * and makes it the default sound of that type. Each request ends with a RINGTONE_SET or an ERROR
 * broadcast, which the screens' SetRingtoneReceiver listens for.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Any failure along the way (unknown type, I/O error, no media store entry) sends ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("fr.lornelio.ahkamttajwid.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("fr.lornelio.ahkamttajwid.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to the phone ringtone.
        int type = intent.getIntExtra("fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success and is switched to ERROR by any exception, runtime ones included, so
        // every handled request sends one broadcast.
        String action = "fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_SET";

        try {
            File file = copyAudio(item, folder, type);
            Uri uri = addToMediaStore(file, item.getTitle(), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = "fr.lornelio.ahkamttajwid.SetRingtoneService.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the item into the public folder of the sound type, under the last path segment of its
     * URI. Returns the written file.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // An unknown type throws before any folder is created or file opened.
                throw new IllegalArgumentException("Unknown sound type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the URI's last path segment, e.g. "audio/track.mp3" gives
        // "track.mp3", so an existing file of that name in the folder is overwritten.
        File file = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            File cached = new File(new AudioCacheMap().getTempPath(item.getUri()));
            // The source is an asset under folder, then a copy already in the audio cache, and
            // only as a last resort the network.
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.getUri());
            } else if (cached.exists()) {
                // A downloaded remote file is copied from the cache.
                in = new FileInputStream(cached);
            } else {
                // Reached only when there is neither an asset nor a cached copy; getInputStream
                // throws an IOException on an HTTP error status.
                connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The streams and the connection are released on every path, failures included, before
            // the file is passed to the media store.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Inserts the file into the media store, marked as the given sound type. Throws when the media
     * store gives back no URI.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        if (mimeType == null) {
            mimeType = "audio/*";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true, matching the folder that copyAudio chose for the
        // same type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // getContentUriForPath picks the media store volume from the path; a null result becomes
        // an IOException, so the caller reports ERROR.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        return uri;
    }
}
