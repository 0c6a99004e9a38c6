/*
 * Removes the progress dialog and shows a long toast saying that the track info could not be
 * obtained.
 */
package fr.lornelio.ahkamttajwid;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio63082 player;

	TrackInfoErrorRunnable(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(Audio63082.DIALOG_PROGRESS_INFO_ID);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
