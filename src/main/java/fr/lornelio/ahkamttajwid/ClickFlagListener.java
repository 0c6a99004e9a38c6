package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

/**
 * Clears dialogPending on any button press, whichever button it is.
 */
final class ClickFlagListener
  implements DialogInterface.OnClickListener
{
  final AudioPlayerActivity audio;
  
  ClickFlagListener(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.audio = paramAudioPlayerActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.audio.dialogPending = false;
  }
}
