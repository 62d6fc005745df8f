package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Paints a border from 8 images (n, ne, e, se, s, sw, w, nw): corners in place, edges tiled between them.
 */
public final class TiledBorderPainter extends ListPainter {
	private Image[] images;
	private TextStyle style;

	public TiledBorderPainter(Image[] images) {
		this.images = images;
		style = new TextStyle(Math.max(h(7), Math.max(h(0), h(1))), Math.max(h(5), Math.max(h(4), h(3))),
				Math.max(w(7), Math.max(w(6), w(5))), Math.max(w(1), Math.max(w(2), w(3))));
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

	private int w(int i) {
		return images[i] == null ? 0 : images[i].getWidth();
	}

	private int h(int i) {
		return images[i] == null ? 0 : images[i].getHeight();
	}

	public final void paint(ClipGraphics g, Rectangle r) {
		int x = r.x, y = r.y, right = r.x + r.width, bottom = r.y + r.height;
		TiledFillPainter.tile(g, images[0], x + w(7), y, r.width - w(7) - w(1), h(0));
		TiledFillPainter.tile(g, images[2], right - w(2), y + h(1), w(2), r.height - h(1) - h(3));
		TiledFillPainter.tile(g, images[4], x + w(5), bottom - h(4), r.width - w(5) - w(3), h(4));
		TiledFillPainter.tile(g, images[6], x, y + h(7), w(6), r.height - h(7) - h(5));
		TiledFillPainter.tile(g, images[7], x, y, w(7), h(7));
		TiledFillPainter.tile(g, images[1], right - w(1), y, w(1), h(1));
		TiledFillPainter.tile(g, images[3], right - w(3), bottom - h(3), w(3), h(3));
		TiledFillPainter.tile(g, images[5], x, bottom - h(5), w(5), h(5));
	}

	public final TextStyle getHandle() {
		return style;
	}

	public final Rectangle computeBounds(Rectangle r) {
		return new Rectangle(r.x + style.getLeft(), r.y + style.getTop(), r.width - style.getLeft() - style.getRight(),
				r.height - style.getTop() - style.getBottom());
	}
}
