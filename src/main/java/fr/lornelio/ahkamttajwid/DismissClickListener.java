/*
 * Clears the player's showingTrackInfo flag whenever any button of the dialog this listener is
 * attached to is clicked.
 */
package fr.lornelio.ahkamttajwid;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final Audio63082 player;

	DismissClickListener(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		player.showingTrackInfo = false;
	}
}
