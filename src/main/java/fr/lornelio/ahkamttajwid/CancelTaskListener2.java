package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener
{
	final Audio63062 player;

	CancelTaskListener2(Audio63062 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Acts only while infoTask exists; cancel(true) may interrupt the running task, and dialog
		// 3 is removed afterwards.
		if (null != player.infoTask)
		{
			player.infoTask.cancel(true);
			Audio63062.access$5100(player);
			Audio63062.access$4400(player);
			player.removeDialog(3);
		}
	}
}
