/*
 * Pairs a resource id with the callback that receives the loaded drawable; both fields are fixed
 * at construction.
 */
package fr.lornelio.ahkamttajwid;

import android.graphics.drawable.Drawable;

/**
 * A request for the drawable at one index of a DrawableCache, answered through its callback.
 */
final class LoadRequest {
	interface Callback {
		void onDrawableLoaded(Drawable drawable);
	}

	final int resourceId;
	final Callback callback;

	LoadRequest(int resourceId, Callback callback) {
		this.resourceId = resourceId;
		this.callback = callback;
	}
}
