package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

/**
 * On cancel, stops metadataTask with interruption and closes dialog 3. With no task nothing
 * happens, and the dialog stays too.
 */
final class CancelTaskListener
  implements DialogInterface.OnCancelListener
{
  final Audio63055 audio;
  
  CancelTaskListener(Audio63055 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.audio.metadataTask != null)
    {
      this.audio.metadataTask.cancel(true);
      this.audio.trackInfoItem = null;
      this.audio.metadataTask = null;
      this.audio.removeDialog(Audio63055.PROGRESS_PI);
    }
  }
}
