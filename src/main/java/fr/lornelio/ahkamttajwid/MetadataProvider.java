/*
 * Lets callers hold a running lookup by this narrow type and cancel it without depending on
 * AsyncTask.
 */
package fr.lornelio.ahkamttajwid;

/**
 * A running track-info lookup that the screen can cancel. AsyncTask's own final cancel(boolean)
 * implements it.
 */
interface MetadataProvider
{
  boolean cancel(boolean mayInterruptIfRunning);
}
