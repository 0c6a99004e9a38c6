/*
 * Moves the seek bar and time label to the audio service's current position. While the service
 * reports playing, it reschedules player.seekUpdater one second later, so the refresh loop ends
 * when playback stops. It does nothing without a service or a seek bar.
 */
package fr.lornelio.ahkamttajwid;

final class ProgressRunnable implements Runnable
{
	final Audio63082 player;

	ProgressRunnable(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void run()
	{
		if (null != player.audioService)
		{
			if (null != player.seekBar)
			{
				int value = player.audioService.getPosition();
				if (value != -1)
				{
					player.seekBar.setProgress(value);
					player.setCurrentTime(TimeFormatter.format(value));
				}
				else
				{
					player.seekBar.setProgress(value);
					player.setCurrentTime("0:00");
				}
				// Keep updating once per second while playback is running
				if (player.audioService.isPlaying())
					player.seekBar.postDelayed(player.seekUpdater, 1000L);
			}
		}
	}
}
