/*
 * Applies the audio service's state, position, title and error broadcasts to the Audio63082 screen
 * given to the constructor. Every event first passes the activity's isPlaylistPlaying check. The
 * action string then picks a branch that reads and writes the activity's package fields directly:
 * the play/pause buttons, the blinking time text, the seek bar, the title and the list rows. Null
 * checks on those fields let an event that arrives before the views are cached, or after they are
 * cleared, pass without a crash.
 */
package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors audio service broadcasts onto the activity's controls, title and list. Events are
 * dropped while the service plays a different playlist, so another playlist's state never changes
 * this screen.
 */
public class Audio63082_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Final, so the receiver updates only the screen it was created for. That screen must outlive
     * the receiver's registration.
     */
    final Audio63082 activity;
    
    public Audio63082_AudioServiceReceiver(Audio63082 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventName = intent.getAction();
        PlaybackState state;
        String trackTitle;

        if (activity.isPlaylistPlaying()) {
            if ("fr.lornelio.ahkamttajwid.broadcast.STATE_CHANGED".equals(eventName)) {
                // The STATE extra must name a PlaybackState constant. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                state =
                    PlaybackState.valueOf(
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.STATE"));
                int playerType = intent.getIntExtra("fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE", 0);
                // A state without a case below changes no control, but it still reaches the list
                // refresh after the switch.
                switch (state) {
                    case Playing: {
                        // refreshPlaybackUi runs first, so the playing flag set on the buttons is
                        // applied last.
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        // The time text is made visible only when both the blinker and the text
                        // view exist.
                        if (activity.timeBlinker != null) {
                            if (activity.currentTimeText != null) {
                                // Blinking is stopped in every state except Paused, and the time
                                // text is made visible again because the blinker may have left it
                                // hidden.
                                activity.timeBlinker.stopBlinking();
                                activity.currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
    
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            // Paused is the only state that starts blinking. Playing, Stopped and
                            // Preparing all stop it.
                            activity.timeBlinker.startBlinking();
                        }
                        break;
                    }
    
                    case Stopped: {
                        // Stopped looks up the seek bar when it is not cached, so the reset to
                        // zero applies before refreshPlaybackUi has run. The result is cached, so
                        // later POSITION_CHANGED events are applied as well.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            if (activity.currentTimeText != null) {
                                activity.timeBlinker.stopBlinking();
                                activity.currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked unless it already shows the "no track"
                        // placeholder.
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    }
    
                    case Preparing: {
                        if (activity.audioService != null) {
                            // The title is taken from the service itself. None of this broadcast's
                            // extras is read for it.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null) {
                            if (activity.currentTimeText != null) {
                                activity.timeBlinker.stopBlinking();
                                activity.currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Unlike Stopped, Preparing resets only a seek bar that is already cached.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    }
                }
                
                // Every state change redraws the rows, including states with no case above.
                BaseAdapter adapter = 
                    (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.lornelio.ahkamttajwid.broadcast.POSITION_CHANGED".equals(eventName)) {
                // Position updates are applied only while a seek bar is cached, that is, after
                // refreshPlaybackUi found it and before onStop cleared it.
                if (activity.seekBar != null) {
                    // The same integer drives both the seek bar progress and the time text, so the
                    // seek bar's maximum must use the same unit as SEEK_POSITION.
                    int position = 
                        intent.getIntExtra("fr.lornelio.ahkamttajwid.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("fr.lornelio.ahkamttajwid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventName)) {
                trackTitle =
                    intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" placeholder. While stopped, any
                // other incoming title is blanked unless the current title is the placeholder.
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    // For example, with the service Stopped and the title showing a track name, an
                    // incoming title becomes "". If the title shows the placeholder instead, the
                    // incoming title is shown.
                    if ((activity.audioService != null) && 
                        (activity.audioService.getState() == PlaybackState.Stopped)) {
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                else {
                    // An empty string gets the placeholder as well, not just null.
                    trackTitle = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(trackTitle);
            }
            else if ("fr.lornelio.ahkamttajwid.broadcast.TRACK_CHANGED".equals(eventName)) {
                //Do nothing for now.
            }
            else if ("fr.lornelio.ahkamttajwid.broadcast.ERROR".equals(eventName)) {
                // A missing error message leaves the title unchanged.
                trackTitle = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    // The error text takes the title slot until the next title event replaces it.
                    activity.setTrackTitle(trackTitle);
                }
            }
        }
    }
}
