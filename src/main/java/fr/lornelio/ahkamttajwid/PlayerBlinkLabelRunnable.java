package fr.lornelio.ahkamttajwid;

import android.view.View;

/**
 * Toggles blinkView on each run; blinkOn is read before it is flipped, and nothing happens while
 * blinkView is null.
 */
final class PlayerBlinkLabelRunnable implements Runnable
{
	final Audio63070 player;

	PlayerBlinkLabelRunnable(Audio63070 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void run()
	{
		if (null != player.blinkView)
		{
			if (player.blinkOn)
				player.blinkView.setVisibility(View.VISIBLE);
			else
				player.blinkView.setVisibility(View.INVISIBLE);
			player.blinkOn = !player.blinkOn;
		}
	}
}
