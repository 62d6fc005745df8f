/*
 * Acts as the PagedView for a Slider. Row counts and heights come from the Slider's items, and
 * each row is drawn from the skin's "CtxSel", "CtxText" and "CtxDetail" elements, with the
 * "ScrollBar" width kept clear on the right. While painting the selected row it writes the
 * horizontal and vertical scroll limits into the Slider's AnimationThread and reads back the
 * current offsets: position shifts the text and step shifts the detail lines. The slider field
 * must be set, as Slider.paint does, before the row methods run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a Slider's rows with the skin: icon, text and wrapped detail lines, the
 * selected row framed by "CtxSel".
 */
public class SliderPainter extends PagedView {
	public Skin skin;
	Slider slider;

	public SliderPainter(Skin skin) {
		this.skin = skin;
	}

	// The text area of a row: CtxSel's text bounds less the scrollbar and the icon
	final Rectangle textBounds(Rectangle row, SliderItem item) {
		Rectangle t = skin.getInnerBounds("CtxSel", new Rectangle(row.x, row.y, row.width - skin.getControlStyle("ScrollBar").getWidth(), row.height));
		if (item.icon != null) {
			// The icon is drawn just left of the returned area, so the area is shifted right by
			// the icon's width.
			t.x += item.icon.getWidth();
			t.width -= item.icon.getWidth();
		}
		return t;
	}

	final int lineHeight(String font) {
		DrawParams p = skin.getDrawParams(font);
		return p.getHeight() + p.getLineGap();
	}

	// Paints a row and returns the height of its text area
	public int paintRow(ClipGraphics g, Rectangle bounds, int row) {
		SliderItem item = (SliderItem) slider.items.elementAt(row);
		AnimationThread anim = slider.anim;
		boolean sel = row == selected;
		if (sel)
			skin.drawLayered(g, new Rectangle(bounds.x, bounds.y, bounds.width - skin.getControlStyle("ScrollBar").getWidth(), bounds.height), "CtxSel", "CtxSel");
		Rectangle t = textBounds(bounds, item);
		if (item.icon != null)
			g.drawImage(item.icon, t.x - item.icon.getWidth(), t.y, Graphics.TOP | Graphics.LEFT);
		int h = skin.getDrawParams("CtxText").getHeight();
		int off = 0;
		if (sel) {
			// The horizontal limit is how far the text overflows, e.g. text 150 px wide in a 100
			// px area gives 50. Text that fits gives 0.
			anim.maxPosition = Math.max(0, skin.getDrawParams("CtxText").stringWidth(item.text) - t.width);
			off = anim.position;
		}
		// The clip stays on the text area while the drawing rectangle starts off pixels further
		// left, so the text slides left as the position grows.
		skin.drawElement(new ClipGraphics(g, new Rectangle(t.x, t.y, t.width, h)), new Rectangle(t.x - off, t.y, t.width + off, h), item.text, "CtxText", Graphics.TOP | Graphics.LEFT);
		int lh = lineHeight("CtxDetail");
		int n = item.lines.size();
		off = 0;
		if (sel) {
			// The vertical limit covers the lines beyond those shown, e.g. 5 lines with 2 shown at
			// 12 px each gives 36.
			anim.maxStep = Math.max(0, (n - slider.detailLines) * lh);
			off = anim.step;
		}
		// This clip shows at most detailLines lines. The lines below it are still drawn but cut
		// off.
		ClipGraphics dg = new ClipGraphics(g, new Rectangle(t.x, t.y + h, t.width, Math.min(n, slider.detailLines) * lh));
		for (int k = 0; k < n; k++)
			skin.drawElement(dg, new Rectangle(t.x, t.y + h + k * lh - off, t.width, lh), (String) item.lines.elementAt(k), "CtxDetail", Graphics.TOP | Graphics.LEFT);
		return t.height;
	}

	public int getCount() {
		return slider.items.size();
	}

	public int itemHeight(int i) {
		return ((SliderItem) slider.items.elementAt(i)).height;
	}

	public int selectedItemHeight(int i) {
		return itemHeight(i);
	}

	public int paintItem(ClipGraphics g, Rectangle r, int i) {
		paintRow(g, r, i);
		// Returns the full row height, not the text height that paintRow gives.
		return r.height;
	}

	public int paintSelectedItem(ClipGraphics g, Rectangle r, int i) {
		return paintItem(g, r, i);
	}

	public void paintScrollbar(ClipGraphics g, Rectangle r, int position, int range, int visible) {
		int w = skin.getControlStyle("ScrollBar").getWidth();
		// The scrollbar is placed flush with the right edge, at the width the skin's ScrollBar
		// style gives.
		skin.drawControl(g, new Rectangle(r.x + r.width - w, r.y, w, r.height), position, range, visible, "ScrollBar");
	}

	public void paintBackground(ClipGraphics g, Rectangle bounds) {
		skin.drawFill(g, bounds, "Background");
	}
}
