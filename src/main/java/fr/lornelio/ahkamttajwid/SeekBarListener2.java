/*
 * Forwards the user's seek-bar drags to the audio service and mirrors the dragged position in the
 * time label. Progress changes made by code are ignored, as are the start and end of touch
 * tracking.
 */
package fr.lornelio.ahkamttajwid;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63082 player;

	SeekBarListener2(Audio63082 player)
	{
		super();
		this.player = player;
	}

	/*
	* (non-Javadoc)
	* 
	* @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar,
	* int, boolean)
	*/
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser && null != player.audioService)
		{
			// The label is updated even when the track is not seekable, so the shown time can then
			// differ from the playing position.
			if (player.isSeekable())
				player.audioService.seekTo(progress);
			player.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	/*
	* (non-Javadoc)
	* 
	* @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch
	* (android.widget.SeekBar)
	*/
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	/*
	* (non-Javadoc)
	* 
	* @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch
	* (android.widget.SeekBar)
	*/
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
