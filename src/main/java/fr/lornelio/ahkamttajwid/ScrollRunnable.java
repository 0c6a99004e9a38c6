package fr.lornelio.ahkamttajwid;

import android.widget.ScrollView;

/**
 * Reads trackInfoScrollY when it runs, not when it is built, so the latest stored position applies.
 */
final class ScrollRunnable
  implements Runnable
{
  final Audio63055 audio;
  final ScrollView scrollView;
  
  ScrollRunnable(Audio63055 audio, ScrollView paramScrollView)
  {
    this.audio = audio;
    this.scrollView = paramScrollView;
  }
  
  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
  }
}
