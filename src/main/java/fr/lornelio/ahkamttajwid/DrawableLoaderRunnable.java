/*
 * Drains the cache's pending request list, loading each requested index from a TypedArray as a
 * drawable and handing results to callbacks through the cache's handler. A request whose drawable
 * is already in the store is answered from it; any other is loaded, stored, then delivered. The
 * context and TypedArray come from references that may yield null, and the array is reloaded from
 * resources when it is missing. The whole drain holds this object's lock, so two runs of the same
 * instance cannot interleave.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableLoaderRunnable
  implements Runnable
{
  final DrawableCache cache;
  
  private DrawableLoaderRunnable(DrawableCache paramDrawableCache)
  {
    this.cache = paramDrawableCache;
  }
  
  DrawableLoaderRunnable(DrawableCache paramDrawableCache, byte paramByte)
  {
    this(paramDrawableCache);
  }
  
  @Override
  public final void run()
  {
    synchronized (this)
    {
      // Requests are taken from the front, so they are served in queue order; the size is checked
      // on each pass, so requests added meanwhile are served by the same run.
      while (this.cache.pendingRequests.size() > 0)
      {
        LoadRequest localLoadRequest = (LoadRequest)this.cache.pendingRequests.remove(0);
        if (localLoadRequest == null) {
          continue;
        }
        int i = localLoadRequest.resourceId;
        // Already cached: deliver it on the handler thread
        if ((this.cache.drawableStore.contains(i)) && (this.cache.drawableStore.get(i) != null))
        {
          this.cache.handler.post(new CachedDrawableDeliveryRunnable(this, localLoadRequest));
          continue;
        }
        Context localContext;
        if (this.cache.contextRef != null) {
          localContext = (Context)this.cache.contextRef.get();
        } else {
          localContext = null;
        }
        TypedArray localTypedArray;
        if (this.cache.typedArrayRef != null) {
          localTypedArray = (TypedArray)this.cache.typedArrayRef.get();
        } else {
          localTypedArray = null;
        }
        // A missing TypedArray is rebuilt from the context's resources and read back through the
        // reference; without a context the request is skipped.
        if ((localTypedArray == null) && (localContext != null))
        {
          this.cache.loadTypedArray(localContext.getResources());
          if (this.cache.typedArrayRef != null) {
            localTypedArray = (TypedArray)this.cache.typedArrayRef.get();
          }
        }
        // A request is skipped with no callback when the context or array is missing or the index
        // is outside 0 to the array length (and below 16777215); for example, index 5 with an
        // array of length 3 yields nothing.
        if ((localContext != null) && (localTypedArray != null) && (localLoadRequest != null) && (i >= 0) && (i < 16777215) && (i < localTypedArray.length()))
        {
          try
          {
            // A null drawable is neither stored nor delivered, and a NotFoundException from
            // getDrawable is swallowed; either way the callback is never called.
            Drawable localDrawable = localTypedArray.getDrawable(i);
            if (localDrawable != null)
            {
              this.cache.drawableStore.put(i, localDrawable);
              this.cache.handler.post(new DrawableDeliveryRunnable(this, localLoadRequest, localDrawable));
            }
          }
          catch (Resources.NotFoundException localNotFoundException) {}
        }
      }
    }
  }
}
