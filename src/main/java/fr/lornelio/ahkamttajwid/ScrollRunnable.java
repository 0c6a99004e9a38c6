package fr.lornelio.ahkamttajwid;

import android.widget.ScrollView;

/**
 * Reads scrollPosition when it runs, not when it is built, so the latest stored position applies.
 */
final class ScrollRunnable
  implements Runnable
{
  final AudioPlayerActivity audio;
  final ScrollView scrollView;
  
  ScrollRunnable(AudioPlayerActivity paramAudioPlayerActivity, ScrollView paramScrollView)
  {
    this.audio = paramAudioPlayerActivity;
    this.scrollView = paramScrollView;
  }
  
  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.audio.scrollPosition);
  }
}
