/*
 * When the dialog is cancelled, this cancels any pending task with interruption, clears the
 * pending item and task, and removes the progress dialog; with no pending task it does nothing.
 */
package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener
{
	final Audio63082 player;

	CancelTaskListener2(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (null != player.pendingTask)
		{
			player.pendingTask.cancel(true);
			player.pendingItem = null;
			player.pendingTask = null;
			player.removeDialog(Audio63082.DIALOG_PROGRESS_INFO_ID);
		}
	}
}
