/*
 * Delivers an already cached drawable to a request's callback when the cache's handler runs it.
 * The drawable is looked up in the store at run time, so nothing is delivered if there is no
 * callback or the entry has since gone.
 */
package fr.lornelio.ahkamttajwid;

import android.graphics.drawable.Drawable;

final class CachedDrawableDeliveryRunnable
  implements Runnable
{
  final DrawableLoaderRunnable loader;
  final LoadRequest item;
  
  CachedDrawableDeliveryRunnable(DrawableLoaderRunnable paramDrawableLoaderRunnable, LoadRequest paramLoadRequest)
  {
    this.loader = paramDrawableLoaderRunnable;
    this.item = paramLoadRequest;
  }
  
  @Override
  public final void run()
  {
    if (this.item.callback != null)
    {
      Drawable localDrawable = this.loader.cache.drawableStore.get(this.item.resourceId);
      if (localDrawable != null) {
        this.item.callback.onDrawableLoaded(localDrawable);
      }
    }
  }
}
