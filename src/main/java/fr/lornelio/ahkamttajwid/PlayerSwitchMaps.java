/*
 * Keeps four int tables that translate enum ordinals into case numbers 1 to 4, for PlayOrder,
 * ManagerStatus, PlaybackState and RepeatMode. The static block sizes each table from its enum's
 * values().length and writes one entry per named constant; unlisted constants stay 0. Each write
 * is wrapped in its own catch of NoSuchFieldError, so a missing constant leaves just that slot at
 * 0 and does not stop the class from initializing.
 */
package fr.lornelio.ahkamttajwid;

final class PlayerSwitchMaps
{
	static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$PlaylistStatus;
	static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState;
	static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode;

	static
	{
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		$SwitchMap$fr$lornelio$ahkamttajwid$PlaylistStatus = new int[ManagerStatus.values().length];
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaylistStatus[ManagerStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaylistStatus[ManagerStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaylistStatus[ManagerStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		$SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState = new int[PlaybackState.values().length];
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		// Example: with RepeatMode ordinals OFF 0, ONE_TRACK 1 and ALL_TRACKS 2, this table
		// becomes {1, 2, 3}, and a fourth constant added to the enum would read 0.
		$SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		try
		{
			$SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
	}
}
