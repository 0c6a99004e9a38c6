/*
 * Keeps the cache service's per-url flags and statuses in line with the host's playlist and
 * player, working on a background thread. If anything changed, it refreshes the list view on the
 * main thread. doInBackground walks each playlist item: it clears stale cached flags, starts
 * queued downloads when allowed, and sets each status to STOPPED, PLAYING, STREAMING or PAUSED to
 * match the player. It returns whether any cache call was made, and onPostExecute uses that
 * Boolean to decide on notifyDataSetChanged. The audio field must be set before execute, because
 * doInBackground reads it first.
 */
package fr.lornelio.ahkamttajwid;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask
  extends AsyncTask
{
  /**
   * Host activity whose playlist, services and list adapter the task reads; the caller assigns it
   * after construction, as there is no constructor for it.
   */
  Audio63055 audio;
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // With no playlist or no cache service there is nothing to compare, and the task reports no
    // change.
    if ((this.audio.playlist != null) && (this.audio.audioCacheService != null))
    {
      // Network state is read once per run, so every item in the loop is judged against the same
      // two values.
      boolean available = NetworkUtils.isAvailable();
      boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
      if (this.audio.audioService != null)
      {
        // Player state is mirrored only when the service plays this same playlist; otherwise
        // currentItem is AudioItem.empty(), and the !isCurrentPlaylist test below resets any
        // PLAYING or STREAMING entry to STOPPED.
        boolean isCurrentPlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
        AudioItem currentItem = isCurrentPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.audio.playlist.size();
        changed = false;
        // isCancelled is checked before each item, so a cancelled run stops between items and
        // returns whatever change flag it had reached.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.audio.audioCacheService.isInCache(url))
            {
              CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
              // A cached flag is dropped when the network is unavailable or isCached is false
              // for the url.
              if ((cacheItem.isCached()) && (!(available && this.audio.isCached(url))))
              {
                this.audio.audioCacheService.setFlag(url, false);
                changed = true;
              }
              CacheStatus status = cacheItem.getStatus();
              // A QUEUED item starts downloading only when downloads are allowed and it is remote
              // with a non-local type; a QUEUED item under these conditions skips the stop check
              // below.
              if ((downloadAllowed) && (status == CacheStatus.QUEUED))
              {
                if ((item.isRemote()) && (!item.getType().isLocal())) {
                  this.audio.audioCacheService.download(item.getUri(), false, false);
                }
              }
              else if (((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrent)))
              {
                // A PLAYING or STREAMING status left on an item the player is not on is cleared;
                // for example, once the player moves from item 2 to item 3, item 2's entry becomes
                // STOPPED.
                this.audio.audioCacheService.setStatus(url, CacheStatus.STOPPED);
                changed = true;
              }
            }
            // Mirror the player's state onto the current item
            if ((isCurrentPlaylist) && (isCurrent))
            {
              // changed is set on every setStatus call, even when the status already held that
              // value, so a run during playback of this list always refreshes the adapter; neither
              // playing nor paused leaves the status as it was.
              if (this.audio.audioService.isPlaying())
              {
                if (this.audio.audioService.isStreaming())
                {
                  this.audio.audioCacheService.setStatus(url, CacheStatus.STREAMING);
                  changed = true;
                }
                else
                {
                  this.audio.audioCacheService.setStatus(url, CacheStatus.PLAYING);
                  changed = true;
                }
              }
              else if (this.audio.audioService.isPaused())
              {
                this.audio.audioCacheService.setStatus(url, CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // Without a player service only the cached-flag check runs; statuses and downloads are
        // left alone.
        int count = this.audio.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            if ((this.audio.audioCacheService.isInCache(url)) && (this.audio.audioCacheService.getItem(url).isCached()) && (!(available && this.audio.isCached(url))))
            {
              this.audio.audioCacheService.setFlag(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      changed = false;
    }
    return changed;
  }
  
  @Override
  protected final void onCancelled() {}
  
  @Override
  protected final void onPostExecute(Object result)
  {
    // result is the Boolean from doInBackground; a cancelled task never touches the list.
    Boolean changed = (Boolean)result;
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      BaseAdapter listAdapter = (BaseAdapter)this.audio.getListAdapter();
      // The adapter may not exist yet, in which case the change is not shown until a later
      // refresh.
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    }
  }
}
