/*
 * Handles each save on the IntentService worker thread, one at a time, as the writing half of
 * AudioCacheLoader. The map is written with writeToParcel directly instead of as a Parcelable
 * value, so the bytes carry no class name and the loader can read them straight through CREATOR.
 */
package fr.lornelio.ahkamttajwid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map extra, marshalled as a Parcel, to the app file named by FILENAME.
 * The bytes go to FILENAME + ".tmp" first, renamed once written, so an interrupted save leaves
 * the previous file whole. Broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with the FILENAME
 * extra.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("fr.lornelio.ahkamttajwid.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        // A failure only changes this word, which is appended to the action prefix to give either
        // broadcast.SAVED or broadcast.ERROR.
        String result = "SAVED";
        try {
            FileOutputStream out = openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // When the rename fails, the save is reported as ERROR even though the bytes were
            // written to the ".tmp" file.
            if (!getFileStreamPath(filename + ".tmp").renameTo(getFileStreamPath(filename))) {
                result = "ERROR";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
