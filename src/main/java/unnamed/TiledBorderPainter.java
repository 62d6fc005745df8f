/*
 * Builds a border from eight optional images, indexed clockwise from the top edge. A null slot
 * counts as zero size and is skipped when painting. The insets are computed once in the
 * constructor as the largest image on each side, and computeBounds subtracts them to give the
 * inner rectangle. The shader constructors filter each image before anything is measured.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Paints a border from 8 images (n, ne, e, se, s, sw, w, nw): corners in place, edges tiled between them.
 */
public final class TiledBorderPainter extends ListPainter {
	private Image[] images;
	private TextStyle insets;

	public TiledBorderPainter(Image[] images) {
		this.images = images;
		// The top inset is the tallest of nw, n and ne, e.g. heights 4, 6 and 5 give 6. Bottom
		// uses sw, s and se; left uses the widths of nw, w and sw; right uses the widths of ne, e
		// and se.
		insets = new TextStyle(Math.max(imageHeight(7), Math.max(imageHeight(0), imageHeight(1))), Math.max(imageHeight(5), Math.max(imageHeight(4), imageHeight(3))),
				Math.max(imageWidth(7), Math.max(imageWidth(6), imageWidth(5))), Math.max(imageWidth(1), Math.max(imageWidth(2), imageWidth(3))));
	}

	public TiledBorderPainter(Image[] images, ImageFilter shader) {
		this(filter(images, shader));
	}

	public TiledBorderPainter(TiledBorderPainter src, ImageFilter shader) {
		this(src.images, shader);
	}

	private static Image[] filter(Image[] images, ImageFilter shader) {
		Image[] out = new Image[8];
		for (int i = 0; i < 8; i++)
			if (images[i] != null) out[i] = shader.filter(images[i]);
		return out;
	}

	private int imageWidth(int i) {
		return images[i] == null ? 0 : images[i].getWidth();
	}

	private int imageHeight(int i) {
		return images[i] == null ? 0 : images[i].getHeight();
	}

	public final void paint(ClipGraphics g, Rectangle r) {
		int x = r.x, y = r.y, right = r.x + r.width, bottom = r.y + r.height;
		// Edges are tiled first, each spanning the gap between its two corners, e.g. the top edge
		// runs from the right side of the nw corner to the left side of the ne corner.
		TiledFillPainter.tile(g, images[0], x + imageWidth(7), y, r.width - imageWidth(7) - imageWidth(1), imageHeight(0));
		TiledFillPainter.tile(g, images[2], right - imageWidth(2), y + imageHeight(1), imageWidth(2), r.height - imageHeight(1) - imageHeight(3));
		TiledFillPainter.tile(g, images[4], x + imageWidth(5), bottom - imageHeight(4), r.width - imageWidth(5) - imageWidth(3), imageHeight(4));
		TiledFillPainter.tile(g, images[6], x, y + imageHeight(7), imageWidth(6), r.height - imageHeight(7) - imageHeight(5));
		// Corners come last, each in a box of its own size, so tile draws each one exactly once.
		TiledFillPainter.tile(g, images[7], x, y, imageWidth(7), imageHeight(7));
		TiledFillPainter.tile(g, images[1], right - imageWidth(1), y, imageWidth(1), imageHeight(1));
		TiledFillPainter.tile(g, images[3], right - imageWidth(3), bottom - imageHeight(3), imageWidth(3), imageHeight(3));
		TiledFillPainter.tile(g, images[5], x, bottom - imageHeight(5), imageWidth(5), imageHeight(5));
	}

	public final TextStyle getInsets() {
		return insets;
	}

	public final Rectangle computeBounds(Rectangle r) {
		// The width or height goes negative when the rectangle is smaller than the insets.
		return new Rectangle(r.x + insets.getLeft(), r.y + insets.getTop(), r.width - insets.getLeft() - insets.getRight(),
				r.height - insets.getTop() - insets.getBottom());
	}
}
