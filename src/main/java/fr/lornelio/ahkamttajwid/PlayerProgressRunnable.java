/*
 * Copies the audio service's position into the seek bar and the time label. While playback runs,
 * it reposts player.seekUpdater after one second, so updates repeat only while something plays. It
 * does nothing without a bound service or a seek bar.
 */
package fr.lornelio.ahkamttajwid;

final class PlayerProgressRunnable implements Runnable
{
	final Audio63082 player;

	PlayerProgressRunnable(Audio63082 player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void run()
	{
		if (player.audioService != null)
		{
			if (null != player.seekBar)
			{
				int position = player.audioService.getPosition();
				if (position != -1)
				{
					player.seekBar.setProgress(position);
					player.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					player.seekBar.setProgress(position);
					player.setCurrentTime("0:00");
				}
				// Keep updating once per second while playback is running
				if (player.audioService.isPlaying())
					player.seekBar.postDelayed(player.seekUpdater, 1000L);
			}
		}
	}
}
