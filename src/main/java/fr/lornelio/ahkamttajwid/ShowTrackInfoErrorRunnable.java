package fr.lornelio.ahkamttajwid;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). showingTrackInfo is left as it is.
 */
final class ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio63055 audio;
  
  ShowTrackInfoErrorRunnable(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
