package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

/**
 * On cancel, stops refreshTask with interruption and closes dialog 3. With no task nothing
 * happens, and the dialog stays too.
 */
final class CancelTaskListener
  implements DialogInterface.OnCancelListener
{
  final AudioPlayerActivity audio;
  
  CancelTaskListener(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.audio = paramAudioPlayerActivity;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.audio.refreshTask != null)
    {
      this.audio.refreshTask.cancel(true);
      AudioPlayerActivity.access$5100(this.audio);
      AudioPlayerActivity.access$4400(this.audio);
      this.audio.removeDialog(3);
    }
  }
}
