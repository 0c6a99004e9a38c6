/*
 * Runs on the IntentService worker thread, one request at a time, and turns a saved file back into
 * an AudioCacheMap by reversing the saver's steps: the whole file goes into a byte array, the byte
 * array into a Parcel, and the Parcel through CREATOR. Callers match the reply by its FILENAME
 * extra, which is set on both outcomes.
 */
package fr.lornelio.ahkamttajwid;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app file named by FILENAME. Broadcasts
 * AudioCacheLoader.broadcast.LOADED with the FILENAME and AUDIO_CACHE extras (a new, empty map
 * when the file does not exist yet), or ERROR with the FILENAME extra when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
        Intent broadcast;
        try {
            AudioCacheMap map;
            // The inner catch has to come first because FileNotFoundException is an IOException,
            // so only a missing file yields an empty map and every other read failure reaches the
            // ERROR branch.
            try {
                FileInputStream in = openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally, so a failed read still releases the file before its
                    // IOException reaches the outer catch.
                    in.close();
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the read position at the end of the data; without rewinding to
                // 0, CREATOR would start reading past the entries.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (FileNotFoundException e) {
                // Nothing saved under this name yet: it starts as an empty cache.
                map = new AudioCacheMap();
            }
            broadcast = new Intent("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("fr.lornelio.ahkamttajwid.extra.AUDIO_CACHE", map);
        } catch (IOException e) {
            broadcast = new Intent("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
