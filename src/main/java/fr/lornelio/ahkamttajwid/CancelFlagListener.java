package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

/**
 * Clears dialogPending when a dialog is cancelled. Button presses are covered by
 * ClickFlagListener.
 */
final class CancelFlagListener
  implements DialogInterface.OnCancelListener
{
  final AudioPlayerActivity audio;
  
  CancelFlagListener(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.audio = paramAudioPlayerActivity;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.audio.dialogPending = false;
  }
}
