package fr.lornelio.ahkamttajwid;

/**
 * Syncs the seek bar and time label with the player's position.
 */
final class ProgressUpdater
  implements Runnable
{
  final Audio63055 audio;
  
  ProgressUpdater(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    if (this.audio.audioService != null)
    {
      if (this.audio.seekBar != null)
      {
        int i = this.audio.audioService.getPosition();
        // -1 means no position. The bar still gets -1, and the label reads 0:00.
        if (i != -1)
        {
          this.audio.seekBar.setProgress(i);
          this.audio.setCurrentTime(TimeFormatter.format(i));
        }
        else
        {
          this.audio.seekBar.setProgress(i);
          this.audio.setCurrentTime("0:00");
        }
        // Keep updating once a second while playing
        if (this.audio.audioService.isPlaying()) {
          // When playback stops the chain ends, and progressUpdater must be posted again from
          // elsewhere.
          this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
        }
      }
    }
  }
}
