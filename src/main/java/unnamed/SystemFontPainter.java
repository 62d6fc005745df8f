/*
 * Adapts a system Font to the skin. paint positions the text by the anchor bits, draws it clipped
 * to the rectangle and then restores the previous clip. getParams reports the same font's height
 * and string widths as DrawParams.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a system font and colour, aligned in its rectangle by the anchor.
 */
public final class SystemFontPainter extends SkinElement {
	private Font font;
	private int color;
	private DrawParams params = new DrawParams() {
		public final int getHeight() {
			return font.getHeight();
		}

		public final int stringWidth(String text) {
			return font.stringWidth(text);
		}
	};

	public SystemFontPainter(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public final void paint(ClipGraphics g, Rectangle r, String text, int anchor) {
		Rectangle clip = g.getClip();
		g.clipTo(r);
		int x = r.x, y = r.y;
		// RIGHT wins over HCENTER, and BOTTOM over VCENTER. Centring takes half the spare space,
		// e.g. width 100 with text 40 wide gives x + 30.
		if ((anchor & Graphics.RIGHT) != 0) x += r.width - font.stringWidth(text);
		else if ((anchor & Graphics.HCENTER) != 0) x += (r.width - font.stringWidth(text)) >> 1;
		if ((anchor & Graphics.BOTTOM) != 0) y += r.height - font.getHeight();
		else if ((anchor & Graphics.VCENTER) != 0) y += (r.height - font.getHeight()) >> 1;
		g.setFont(font);
		g.setColor(color);
		// The offsets are already worked out, so the string is drawn top-left at them whatever the
		// anchor.
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		g.clipTo(clip);
	}

	public final DrawParams getParams() {
		return params;
	}
}
