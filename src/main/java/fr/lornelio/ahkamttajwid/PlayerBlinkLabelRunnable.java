/*
 * Each run toggles the current-time label between visible and invisible and inverts player.blinkOn
 * so the next call shows the opposite state; a null label is skipped.
 */
package fr.lornelio.ahkamttajwid;

import android.view.View;

final class PlayerBlinkLabelRunnable implements Runnable
{
	final Audio63082 player;

	PlayerBlinkLabelRunnable(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void run()
	{
		if (null != player.currentTimeText)
		{
			if (player.blinkOn)
				player.currentTimeText.setVisibility(View.VISIBLE);
			else
				player.currentTimeText.setVisibility(View.INVISIBLE);
			player.blinkOn = !player.blinkOn;
		}
	}
}
