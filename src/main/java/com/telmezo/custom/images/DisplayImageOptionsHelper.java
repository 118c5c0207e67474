package com.telmezo.custom.images;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Image loader option presets of the app.
 */
public class DisplayImageOptionsHelper {

	/**
	 * For large images (full-screen backgrounds): kept on disk, decoded down to the view's size in
	 * RGB_565 (half the memory of ARGB_8888), EXIF orientation applied. Callers add the rest.
	 */
	public static DisplayImageOptions.Builder getHeavyPresentationBuilder() {
		return new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true);
	}
}
