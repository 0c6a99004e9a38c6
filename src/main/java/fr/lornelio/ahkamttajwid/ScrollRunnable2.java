/*
 * Scrolls the given ScrollView to the player's saved vertical offset trackInfoScrollY, with the
 * horizontal position at zero.
 */
package fr.lornelio.ahkamttajwid;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable
{
	final Audio63082 player;
	final ScrollView view;

	ScrollRunnable2(Audio63082 player, ScrollView view)
	{
		super();
		this.player = player;
		this.view = view;
	}

	@Override
	public final void run()
	{
		view.scrollTo(0, player.trackInfoScrollY);
	}
}
