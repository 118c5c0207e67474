package com.telmezo.lib.image;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the (2 * radius + 1)^2 square around it, per ARGB
 * channel, done as a horizontal then a vertical pass with running sums. Pixels past an edge count
 * as the edge pixel.
 */
public class BoxBlur {

	/**
	 * Returns a new blurred ARGB_8888 bitmap of the same size; the source is left unchanged.
	 */
	public static Bitmap blurBitmap(Bitmap source, int radius) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		int[] temp = new int[width * height];

		source.getPixels(pixels, 0, width, 0, 0, width, height);

		// Rows into temp, then columns back into pixels.
		for (int y = 0; y < height; y++) {
			_blurLine(pixels, temp, y * width, 1, width, radius);
		}
		for (int x = 0; x < width; x++) {
			_blurLine(temp, pixels, x, width, height, radius);
		}

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Blurs the length pixels of in starting at offset, step apart, into the same places of out.
	 */
	private static void _blurLine(int[] in, int[] out, int offset, int step, int length, int radius) {
		int window = 2 * radius + 1;
		long a = 0, r = 0, g = 0, b = 0;

		// Window around the first pixel
		for (int i = -radius; i <= radius; i++) {
			int p = in[offset + _clamp(i, length) * step];
			a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
		}

		for (int i = 0; i < length; i++) {
			out[offset + i * step] = (int)(a / window) << 24 | (int)(r / window) << 16 | (int)(g / window) << 8 | (int)(b / window);

			// Slide: the pixel entering on the right replaces the one leaving on the left.
			int add = in[offset + _clamp(i + radius + 1, length) * step];
			int sub = in[offset + _clamp(i - radius, length) * step];
			a += (add >>> 24) - (sub >>> 24);
			r += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
			g += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
			b += (add & 0xFF) - (sub & 0xFF);
		}
	}

	private static int _clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}
}
