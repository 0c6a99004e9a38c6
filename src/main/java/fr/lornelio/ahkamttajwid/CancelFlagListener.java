package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a dialog is cancelled. Button presses are covered by
 * ClickFlagListener.
 */
final class CancelFlagListener
  implements DialogInterface.OnCancelListener
{
  final Audio63055 audio;
  
  CancelFlagListener(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.audio.showingTrackInfo = false;
  }
}
