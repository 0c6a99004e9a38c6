/*
 * Builds one lookup table per enum, each sized by values().length and indexed by ordinal, holding
 * a case number from 1 upward. For example, PlaybackState.Paused maps to 4 and RepeatMode.OFF to
 * 1. A slot left at 0 matches no case. Each store sits in its own try so that a constant missing
 * at run time, which throws NoSuchFieldError, leaves only its slot at 0. The class still loads and
 * the remaining slots are filled. The PlayOrder table is created in its field initializer. The
 * other three are created in the static block just before being filled, since Java runs static
 * initializers in textual order.
 */
package fr.lornelio.ahkamttajwid;

// Ordinal lookup tables for switches over these enums
final class SwitchMaps
{
  static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$PlayOrder = new int[PlayOrder.values().length];
  static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$ManagerStatus;
  static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState;
  static final int[] $SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode;
  
  static
  {
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    // The array is created here rather than at the field so it exists before the stores below.
    $SwitchMap$fr$lornelio$ahkamttajwid$ManagerStatus = new int[ManagerStatus.values().length];
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$ManagerStatus[ManagerStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$ManagerStatus[ManagerStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$ManagerStatus[ManagerStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState = new int[PlaybackState.values().length];
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    $SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$fr$lornelio$ahkamttajwid$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
  }
}
