/*
 * Seeks the player and updates the time label when the user drags the seek bar.
 */
package fr.lornelio.ahkamttajwid;

import android.widget.SeekBar;

final class SeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio63055 audio;
  
  SeekBarListener(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // Only user changes count; setProgress calls from code, such as ProgressUpdater's, pass false
    // and cause no seek.
    if ((paramBoolean) && (this.audio.audioService != null))
    {
      if (this.audio.canSeek()) {
        this.audio.audioService.seekTo(paramInt);
      }
      // The label follows the drag even when canSeek is false and playback does not move.
      this.audio.setCurrentTime(TimeFormatter.format(paramInt));
    }
  }
  
  @Override
  public final void onStartTrackingTouch(SeekBar paramSeekBar) {}
  
  @Override
  public final void onStopTrackingTouch(SeekBar paramSeekBar) {}
}
