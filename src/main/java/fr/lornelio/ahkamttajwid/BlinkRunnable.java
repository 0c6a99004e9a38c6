package fr.lornelio.ahkamttajwid;

/**
 * Each run flips currentTimeView between visible (0) and invisible (4), which keeps its layout space. It
 * does not repost itself.
 */
final class BlinkRunnable
  implements Runnable
{
  final Audio63055 audio;
  
  BlinkRunnable(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    if (this.audio.currentTimeView != null)
    {
      if (this.audio.blinkVisible) {
        this.audio.currentTimeView.setVisibility(0);
      } else {
        this.audio.currentTimeView.setVisibility(4);
      }
      this.audio.blinkVisible = !this.audio.blinkVisible;
    }
  }
}
