/*
 * Rebuilds an image with every visible pixel's alpha scaled by one fixed alpha, keeping its RGB.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageTintFilter extends ImageFilter {
	/**
	 * Filter alpha already shifted into the top byte, ready to OR into a pixel.
	 */
	private int alphaBits;

	public ImageTintFilter(int alpha) {
		this.setAlpha(alpha);
	}

	private void setAlpha(int alpha) {
		this.alphaBits = (alpha & 255) << 24;
	}

	// Scales each pixel's alpha by the filter's alpha; fully opaque pixels take it directly.
	public final Image applyFilter(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int alphaBits = this.alphaBits;
		int alpha = this.alphaBits >> 16 & '\uff00';

		for (int pixelAlpha, i = pixels.length - 1; i >= 0; --i) {
			if ((pixelAlpha = pixels[i] >> 16 & '\uff00') != 0) {
				if (pixelAlpha == '\uff00') {
					pixels[i] = pixels[i] & 16777215 | alphaBits;
				} else {
					// Both alphas sit in bits 8-15 (value times 256), so the product's top byte is
					// pixel alpha times filter alpha over 256; e.g. 128 and 200 give 100. The mask
					// keeps that byte even when the product overflows int.
					int product = pixelAlpha * alpha;
					int newAlpha = product & -16777216;
					pixels[i] = pixels[i] & 16777215 | newAlpha;
				}
			}
		}

		return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}
}
