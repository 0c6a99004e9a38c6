/*
 * BroadcastReceiver whose onReceive is empty, so registering it changes no state. Its
 * package-visible activity field stays null unless other code sets it.
 */
package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every broadcast; its activity field is not assigned in this class.
 */
public class Audio63082_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63082 activity;
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
