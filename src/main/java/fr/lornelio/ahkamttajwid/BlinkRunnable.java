package fr.lornelio.ahkamttajwid;

/**
 * Each run flips blinkView between visible (0) and invisible (4), which keeps its layout space. It
 * does not repost itself.
 */
final class BlinkRunnable
  implements Runnable
{
  final AudioPlayerActivity audio;
  
  BlinkRunnable(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.audio = paramAudioPlayerActivity;
  }
  
  @Override
  public final void run()
  {
    if (this.audio.blinkView != null)
    {
      if (this.audio.blinkVisible) {
        this.audio.blinkView.setVisibility(0);
      } else {
        this.audio.blinkView.setVisibility(4);
      }
      this.audio.blinkVisible = !this.audio.blinkVisible;
    }
  }
}
