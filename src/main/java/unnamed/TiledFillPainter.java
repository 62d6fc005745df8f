/*
 * Fills a rectangle by repeating one image from its top-left corner. It also provides the static
 * tile routine that TiledBorderPainter uses for its edges and corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fills a rectangle by tiling one image, optionally passed through a shader first.
 */
public final class TiledFillPainter extends ContentPane {
	private Image image;

	public TiledFillPainter(Image image) {
		this.image = image;
	}

	public TiledFillPainter(Image image, ImageFilter shader) {
		this(shader.filter(image));
	}

	public TiledFillPainter(TiledFillPainter src, ImageFilter shader) {
		this(src.image, shader);
	}

	public final void paint(ClipGraphics g, Rectangle bounds) {
		tile(g, image, bounds.x, bounds.y, bounds.width, bounds.height);
	}

	static void tile(ClipGraphics g, Image img, int x, int y, int w, int h) {
		// A null image or an empty area draws nothing.
		if (img == null || w <= 0 || h <= 0) return;
		Rectangle clip = g.getClip();
		// Clipping to the area cuts off the last row and column of tiles, e.g. a width of 50 with
		// 16 px tiles draws 4 tiles, the last showing only 2 px.
		g.clipToBounds(x, y, w, h);
		for (int j = y; j < y + h; j += img.getHeight())
			for (int i = x; i < x + w; i += img.getWidth())
				g.drawImage(img, i, j, Graphics.TOP | Graphics.LEFT);
		// Restores the caller's clip after the temporary one.
		g.clipTo(clip);
	}
}
