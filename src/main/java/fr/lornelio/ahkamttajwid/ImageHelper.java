/*
 * Loads the drawable through the given resources and sets it on the view, replacing whatever image
 * the view showed.
 */
package fr.lornelio.ahkamttajwid;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a drawable resource in an image view, such as a screen's background image.
 */
final class ImageHelper {
	static void loadImage(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
