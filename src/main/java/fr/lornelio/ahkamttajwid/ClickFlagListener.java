package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button press, whichever button it is.
 */
final class ClickFlagListener
  implements DialogInterface.OnClickListener
{
  final Audio63055 audio;
  
  ClickFlagListener(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.audio.showingTrackInfo = false;
  }
}
