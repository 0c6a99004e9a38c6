package fr.lornelio.ahkamttajwid;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. showingTrackInfo is left as it is.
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
    this.audio.removeDialog(Audio63055.PROGRESS_PI);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
