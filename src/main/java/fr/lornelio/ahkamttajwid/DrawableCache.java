/*
 * Keeps one typed array's drawables in a SparseArray by index, along with the pending requests and
 * a Handler. The context and the typed array are held weakly, so the cache never keeps them alive.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawables of a typed array resource, loaded by DrawableLoaderRunnable and kept by index.
 */
final class DrawableCache {
	final List<LoadRequest> pendingRequests = new ArrayList<LoadRequest>();
	final SparseArray<Drawable> drawableStore = new SparseArray<Drawable>();
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the cache must be built
	 * on a thread that has one.
	 */
	final Handler handler = new Handler();
	final int arrayResourceId;
	WeakReference<Context> contextRef;
	WeakReference<TypedArray> typedArrayRef;

	DrawableCache(Context context, int arrayResourceId) {
		this.contextRef = new WeakReference<Context>(context);
		this.arrayResourceId = arrayResourceId;
	}

	void loadTypedArray(Resources resources) {
		typedArrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(arrayResourceId));
	}
}
