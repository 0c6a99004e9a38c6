/*
 * Runs in the background to reconcile the cache service's record for each playlist item with the
 * files on disk and with what the audio service is doing, then refreshes the list adapter on the
 * UI thread if any record changed. doInBackground returns Boolean.TRUE once any flag or status has
 * been written, and onPostExecute reads that back. Without a bound audio service, only the cached
 * flags are checked. With one, queued downloads are resumed and the current row gets a playing,
 * streaming or paused status. The loop stops early once the task is cancelled.
 */
package fr.lornelio.ahkamttajwid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask<Object, Integer, Object>
{
	/**
	 * Must be assigned before execute(), because doInBackground dereferences it without a null
	 * check.
	 */
	Audio63082 player;

	// Syncs the cache status of every playlist item; returns whether anything changed
	@Override
	protected final Object doInBackground(Object... params)
	{
		Boolean result = Boolean.FALSE;
		if ((null != player.playlist) && (null != player.cacheService))
		{
			boolean available = NetworkUtils.isAvailable();
			boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
			if (null != player.audioService)
			{
				// If the service holds a different playlist, currentTrack is the empty item, so no
				// row counts as current and every PLAYING or STREAMING row is set to STOPPED.
				boolean isPlaylistLoaded = player.playlist.isSameAs(player.audioService.getPlaylist());
				AudioItem currentTrack = isPlaylistLoaded ? player.audioService.getCurrentItem() : AudioItem.empty();
				for (int i = 0, n = player.playlist.size(); !isCancelled() && (i < n); i++)
				{
					AudioItem item = player.playlist.getItem(i);
					if (null != item)
					{
						String id = item.getUri();
						boolean isCurrent = item.isSameAs(currentTrack);
						if (player.cacheService.isInCache(id))
						{
							CacheItem cacheItem = player.cacheService.getItem(id);
							// A row marked cached loses its flag when the network is unavailable
							// or when isTrackCached reports the track missing.
							if (cacheItem.isCached() && (!available || !player.isTrackCached(id)))
							{
								player.cacheService.setFlag(id, false);
								result = Boolean.TRUE;
							}
							// QUEUED items are enqueued again only with downloads allowed and only for
							// cacheable, non-local items; PLAYING or STREAMING on an item that is
							// no longer current becomes STOPPED.
							CacheStatus status = cacheItem.getStatus();
							if (downloadAllowed && (status == CacheStatus.QUEUED))
							{
								if (item.isCacheable() && !item.getType().isLocal())
									player.cacheService.download(item.getUri(), false, false);
							}
							else if ((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING))
								if (!isPlaylistLoaded || !isCurrent)
								{
									player.cacheService.setStatus(id, CacheStatus.STOPPED);
									result = Boolean.TRUE;
								}
						}
						// The current row's status is then overwritten from live playback:
						// STREAMING or PLAYING while playing, PAUSED while paused, and left
						// unchanged otherwise.
						if (isPlaylistLoaded && isCurrent)
							if (player.audioService.isPlaying())
								if (player.audioService.isStreaming())
								{
									player.cacheService.setStatus(id, CacheStatus.STREAMING);
									result = Boolean.TRUE;
								}
								else
								{
									player.cacheService.setStatus(id, CacheStatus.PLAYING);
									result = Boolean.TRUE;
								}
							else if (player.audioService.isPaused())
							{
								player.cacheService.setStatus(id, CacheStatus.PAUSED);
								result = Boolean.TRUE;
							}
					}
				}
			}
			else
				for (int i = 0, n = player.playlist.size(); !isCancelled() && (i < n); i++)
				{
					AudioItem item = player.playlist.getItem(i);
					if (null != item)
					{
						String id = item.getUri();
						if (player.cacheService.isInCache(id))
						{
							CacheItem cacheItem = player.cacheService.getItem(id);
							if (cacheItem.isCached() && (!available || !player.isTrackCached(id)))
							{
								player.cacheService.setFlag(id, false);
								result = Boolean.TRUE;
							}
						}
					}
				}
		}
		return result;
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean) result;
		if (!isCancelled() && changed)
		{
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
