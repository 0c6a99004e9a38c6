/*
 * Hands a freshly loaded drawable to a request's callback; DrawableLoaderRunnable posts it to the
 * cache's handler after storing the drawable. It carries the drawable itself, so delivery does not
 * depend on the store.
 */
package fr.lornelio.ahkamttajwid;

import android.graphics.drawable.Drawable;

final class DrawableDeliveryRunnable
  implements Runnable
{
  final Drawable drawable;
  final DrawableLoaderRunnable loader;
  final LoadRequest item;
  
  DrawableDeliveryRunnable(DrawableLoaderRunnable paramDrawableLoaderRunnable, LoadRequest paramLoadRequest, Drawable paramDrawable)
  {
    this.loader = paramDrawableLoaderRunnable;
    this.item = paramLoadRequest;
    this.drawable = paramDrawable;
  }
  
  @Override
  public final void run()
  {
    // A request without a callback is dropped silently.
    if (this.item.callback != null) {
      this.item.callback.onDrawableLoaded(this.drawable);
    }
  }
}
