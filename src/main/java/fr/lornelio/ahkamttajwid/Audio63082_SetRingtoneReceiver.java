/*
 * Keeps the Audio63082 it was created with and sorts each incoming broadcast by its action,
 * comparing it against the ringtone service's RINGTONE_SET and ERROR action names.
 */
package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ringtone service's success and error broadcasts. Both are accepted and ignored, so
 * setItemAsSound gives no feedback once the request has started.
 */
public class Audio63082_SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63082 activity;
    
    public Audio63082_SetRingtoneReceiver(Audio63082 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventName = intent.getAction();
        
        // The literal is the receiver of equals, so an intent with no action matches neither
        // branch instead of throwing.
        if ("fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_SET".equals(eventName)) {
            //Do nothing for now.
        }
        else if ("fr.lornelio.ahkamttajwid.SetRingtoneService.ERROR".equals(eventName)) {
        }
    }
}
