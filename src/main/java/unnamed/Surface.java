/*
 * Off-screen drawing surface: a mutable Image of the given size with its Graphics, plus an offset
 * and clip origin applied to drawing. fillColorRect takes an ARGB colour and clips the rectangle's
 * left and top edges to the clip origin. It fills opaque colours directly, draws translucent ones
 * row by row from an alpha RGB image, and draws nothing for fully transparent ones.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Surface {
	public Graphics graphics;

	// Note: we maintain internal Image as the abstraction over the graphics buffer
	public Image image;

	// Note: image/graphics width
	private int width;

	// Note: image/graphics height
	private int height;

	private int offsetX;

	private int offsetY;

	private int clipX;

	private int clipY;

	public Surface(int w, int h) {
		resize(w, h);
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Does nothing when the size is unchanged; a zero or negative side drops the image and
	 * graphics. A new image resets the clip to the whole surface.
	 */
	private void resize(int w, int h) {
		if (width != w || height != h) {
			width = w;
			height = h;
			if (w > 0 && h > 0) {
				if (image == null) {
					image = Image.createImage(width, height);
					graphics = image.getGraphics();
					setClip(0, 0, w, h);
				} else {
					image = null;
					graphics = null;
					image = Image.createImage(width, height);
					graphics = image.getGraphics();
					setClip(0, 0, w, h);
				}
			} else {
				image = null;
				graphics = null;
				setClip(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Only the clip origin is stored; the graphics clip is shifted by the offset.
	 */
	private void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		if (graphics != null) {
			graphics.setClip(0 + offsetX + x, 0 + offsetY + y, w, h);
		}
	}

	public final void fillColorRect(int x, int y, int w, int h, int color) {
		int alpha = color & 0xff000000;
		// Example: x -3, width 10 and clipX 0 give x 0 and width 7. The right and bottom edges are
		// left to the graphics clip.
		if (x < clipX) {
			w += x - clipX;
			x = clipX;
		}
		if (y < clipY) {
			h += y - clipY;
			y = clipY;
		}
		if (h > 0 && w > 0) {
			x += offsetX;
			y += offsetY;
			if (alpha == 0xff000000) {
				graphics.setColor(color & 0xffffff);
				graphics.fillRect(x, y, w, h);
			} else if (alpha != 0) { 
				// Translucent color: build one row of pixels (x direction)
				int[] imageRgbData = new int[w];
				for (int i = 0; i < imageRgbData.length; i++) {
					imageRgbData[i] = color;
				}

				// The row is created with alpha processing and drawn h times, one row lower each
				// time, to cover the rectangle.
				Image imageRgb = Image.createRGBImage(imageRgbData, w, 1, true);

				do {
					// Loop on the height of the rectangle (y direction)
					graphics.drawImage(imageRgb, x, y++, Graphics.TOP | Graphics.LEFT);

				} while (--h > 0);
			}
		}
	}
}
