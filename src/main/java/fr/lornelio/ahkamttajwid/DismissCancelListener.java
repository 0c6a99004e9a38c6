/*
 * Clears the player's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled.
 */
package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63082 player;

	DismissCancelListener(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		player.showingTrackInfo = false;
	}
}
