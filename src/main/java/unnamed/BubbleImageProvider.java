/*
 * Builds and caches small ARGB images by one-letter id, sized from the height of the small
 * proportional font so they scale with text. getImage checks a static table first and calls
 * createImage only on a miss. createImage either fills a solid block, or draws an ellipse or
 * rounded rectangle onto a Surface over a magenta background. It then reads the pixels back and
 * has applyPalette turn magenta transparent and restore the drawn opaque colours to their wanted
 * ARGB values. preloadAll walks ids from "a" upward until createImage rejects one.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleImageProvider {

	/**
	 * Maps id to Image; entries are never removed, so later calls for an id return the same Image
	 * object.
	 */
	private static Hashtable cache = new Hashtable();

	/**
	 * On a miss, an unknown id makes createImage throw IllegalArgumentException before anything is
	 * put in the table.
	 */
	public static Image getImage(String id) {
		Image img = (Image) cache.get(id);
		if (img == null) {
			img = createImage(id);
			cache.put(id, img);
		}
		return img;
	}

	private static Image createImage(String id) {

		Image img = null;

		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// Every size below derives from this height; e.g. with h = 12, ids a to c give 36x36
		// blocks, bubbles 6x6, p 10x10 and q 6x24.
		int h = font.getHeight();

		if ("a".equals(id)) {

			// Solid 3h by 3h block of one accent colour, keeping the colour's own alpha since
			// processAlpha is true.
			int[] data = new int[3 * h * (3 * h)];
			int color = Palette.ACCENT_2;
			for (int i = 0, l = data.length; i < l; i++) {
				data[i] = color;
			}
			img = Image.createRGBImage(data, 3 * h, 3 * h, true);
		} else if ("b".equals(id)) {

			int[] data = new int[3 * h * (3 * h)];
			int color = Palette.ACCENT_3;
			for (int i = 0, l = data.length; i < l; i++) {
				data[i] = color;
			}
			img = Image.createRGBImage(data, 3 * h, 3 * h, true);
		} else if ("c".equals(id)) {

			int[] data = new int[3 * h * (3 * h)];
			int color = Palette.ACCENT_4;
			for (int i = 0, l = data.length; i < l; i++) {
				data[i] = color;
			}
			img = Image.createRGBImage(data, 3 * h, 3 * h, true);
		} else if ("d".equals(id)) {

			// Ids d to h draw the ellipse at the origin; d and e differ only in outline colour
			// (PALETTE[9] against PALETTE[8]), as do f and g.
			img = createBubble(h, Palette.ACCENT_2, Palette.PALETTE[9],
					Palette.PALETTE[8], 0, 0);
		} else if ("e".equals(id)) {

			img = createBubble(h, Palette.ACCENT_2, Palette.PALETTE[8],
					Palette.PALETTE[8], 0, 0);
		} else if ("f".equals(id)) {

			img = createBubble(h, Palette.ACCENT_3, Palette.PALETTE[9],
					Palette.PALETTE[8], 0, 0);
		} else if ("g".equals(id)) {

			img = createBubble(h, Palette.ACCENT_3, Palette.PALETTE[8],
					Palette.PALETTE[8], 0, 0);
		} else if ("h".equals(id)) {

			img = createBubble(h, Palette.ACCENT_4, Palette.PALETTE[9],
					Palette.PALETTE[8], 0, 0);
		} else if ("i".equals(id)) {

			// Ids i to m repeat d to h with dx = -h/2, shifting the drawing left so the image
			// shows the ellipse from x = h/2 on.
			img = createBubble(h, Palette.ACCENT_2, Palette.PALETTE[9],
					Palette.PALETTE[8], -h / 2, 0);
		} else if ("j".equals(id)) {

			img = createBubble(h, Palette.ACCENT_2, Palette.PALETTE[8],
					Palette.PALETTE[8], -h / 2, 0);
		} else if ("k".equals(id)) {

			img = createBubble(h, Palette.ACCENT_3, Palette.PALETTE[9],
					Palette.PALETTE[8], -h / 2, 0);
		} else if ("l".equals(id)) {

			img = createBubble(h, Palette.ACCENT_3, Palette.PALETTE[8],
					Palette.PALETTE[8], -h / 2, 0);
		} else if ("m".equals(id)) {

			img = createBubble(h, Palette.ACCENT_4, Palette.PALETTE[9],
					Palette.PALETTE[8], -h / 2, 0);
		} else if ("o".equals(id)) {

			// Fill and outline of 0 become opaque black for drawing and are mapped back to 0, so
			// only the ACCENT_5 shadow stays visible.
			img = createBubble(h, 0, 0, Palette.ACCENT_5, -h / 2, 0);
		} else if ("n".equals(id)) {

			img = createBubble(h, 0, 0, Palette.ACCENT_5, 0, 0);
		} else if ("p".equals(id)) {

			// Side is h - 2 but never under 8; e.g. h = 8 gives 8, h = 14 gives 12.
			int s = Math.max(h - 2, 8);
			Surface off = new Surface(s, s);
			Graphics g = off.graphics;
			// magenta background, made transparent below
			g.setColor(0xff00ff);
			g.fillRect(0, 0, s, s);
			CanvasUtil.drawRoundRect(off, 0, 0, s, s, 0xffffffff);

			int[] pxData = new int[s * s];
			off.image.getRGB(pxData, 0, s, 0, 0, s, s);
			// Magenta turns fully transparent and the white outline becomes 0xaa000000, a
			// translucent black.
			applyPalette(pxData, new int[] { 0xff00ff, 0xffffffff }, new int[] {
					0, 0xaa000000 });
			img = Image.createRGBImage(pxData, s, s, true);
		} else if ("q".equals(id)) {

			// A strip h/2 wide and 2h tall of translucent black; the shifts halve and double h.
			int[] data = new int[(h >> 1) * (h << 1)];
			int color = 0xaa000000;
			for (int i = 0, l = data.length; i < l; i++) {
				data[i] = color;
			}
			img = Image.createRGBImage(data, h >> 1, h << 1, true);

		}

		// Ids outside the handled set leave img null, and preloadAll relies on this exception to
		// stop.
		if (img == null) {
			throw new IllegalArgumentException(
					"fatal error no such BubbleImageProvider image id:" + id);
		}

		return img;
	}

	private static Image createBubble(int h, int fillColor, int outlineColor,
			int shadowColor, int dx, int dy) {

		// h3 is the side of the square result; e.g. h = 13 gives 6.
		int h3 = h / 2;
		int alphaMask = 0xff000000;
		// Drawing uses fully opaque forms of the three colours so the pixels read back match
		// exactly, then applyPalette restores the requested alpha.
		int opaqueFill = alphaMask | (fillColor & 0xffffff);
		int opaqueOutline = alphaMask | (outlineColor & 0xffffff);
		int opaqueShadow = alphaMask | (shadowColor & 0xffffff);

		Surface off = new Surface(h3, h3);
		Graphics g = off.graphics;
		// magenta background, made transparent below
		g.setColor(0xff00ff);
		g.fillRect(0, 0, h3, h3);
		g.translate(dx, dy);
		CanvasUtil.drawEllipse(off, 0, 0, 3 * h3, 2 * h3, h, h, opaqueFill,
				opaqueOutline, opaqueShadow);

		int[] pxData = new int[h3 * h3];
		off.image.getRGB(pxData, 0, h3, 0, 0, h3, h3);
		applyPalette(pxData, new int[] { 0xff00ff, opaqueFill, opaqueOutline,
				opaqueShadow }, new int[] { 0, fillColor, outlineColor,
				shadowColor });
		return Image.createRGBImage(pxData, h3, h3, true);
	}

	private final static void applyPalette(int[] pixelData, int[] oldPalette,
			int[] newPalette) {
		// Both arrays pair by index: pixels equal to the device rendering of oldPalette[i] become
		// newPalette[i].
		if (oldPalette.length != newPalette.length) {
			throw new IllegalArgumentException("size diff");
		}

		// draw the old colours once so they match the values getRGB returns
		Image img = Image.createImage(oldPalette.length, 1);
		Graphics g = img.getGraphics();
		for (int i = 0; i < oldPalette.length; i++) {
			g.setColor(oldPalette[i]);
			g.fillRect(i, 0, 1, 1);
		}
		int[] palData = new int[oldPalette.length];
		img.getRGB(palData, 0, oldPalette.length, 0, 0, oldPalette.length, 1);

		// Replacements run one old colour at a time over all pixels, so a new colour equal to a
		// later old colour would be replaced again.
		for (int i = 0; i < oldPalette.length; i++) {
			int oldColor = palData[i];
			int newColor = newPalette[i];
			for (int p = 0; p < pixelData.length; p++) {
				if (pixelData[p] == oldColor) {
					pixelData[p] = newColor;
				}
			}
		}
	}

	/**
	 * Builds every image in character order from "a" and stops at the first id createImage
	 * rejects; with the ids handled here that is "r", so a to q end up cached.
	 */
	public static void preloadAll() {
		try {
			int c = 'a';
			while (true) {
				getImage("" + ((char) c));
				c++;
			}
		} catch (IllegalArgumentException e) {
			return;
		}
	}
}
