package fr.lornelio.ahkamttajwid;

import android.view.View;

/**
 * Each run flips currentTimeView between visible and invisible, which keeps its layout space. It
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
        this.audio.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        this.audio.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.audio.blinkVisible = !this.audio.blinkVisible;
    }
  }
}
