/*
 * Scales any bitmap to one fixed width and height with filtering on, whatever the source's aspect
 * ratio.
 */
package xtvapps.core;

import android.graphics.Bitmap;

public class BitmapScaler {
	private final int width;
	private final int height;

	public BitmapScaler(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Bitmap scale(Bitmap bitmap) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
