package unnamed;

/**
 * Paints a Slider's rows with the skin: icon, text and wrapped detail lines, the
 * selected row framed by "CtxSel".
 */
public class SliderPainter extends PagedView {
	public Skin a;
	public Object f = lock;
	Slider slider;

	public SliderPainter(Skin skin) {
		a = skin;
	}

	public final void a(boolean frozen) {
		setFrozen(frozen);
	}

	// The text area of a row: CtxSel's text bounds less the scrollbar and the icon
	final Rectangle textBounds(Rectangle row, SliderItem item) {
		Rectangle t = a.getInnerBounds("CtxSel", new Rectangle(row.x, row.y, row.width - a.getControlStyle("ScrollBar").getWidth(), row.height));
		if (item.a != null) {
			t.x += item.a.getWidth();
			t.width -= item.a.getWidth();
		}
		return t;
	}

	final int lineHeight(String font) {
		DrawParams p = a.getDrawParams(font);
		return p.getHeight() + p.getLineGap();
	}

	// Paints a row and returns the height of its text area
	public int a(ClipGraphics g, Rectangle bounds, int row) {
		SliderItem item = (SliderItem) slider.a.elementAt(row);
		AnimationThread anim = slider.anim;
		boolean sel = row == selected;
		if (sel)
			a.drawLayered(g, new Rectangle(bounds.x, bounds.y, bounds.width - a.getControlStyle("ScrollBar").getWidth(), bounds.height), "CtxSel", "CtxSel");
		Rectangle t = textBounds(bounds, item);
		if (item.a != null)
			g.drawImage(item.a, t.x - item.a.getWidth(), t.y, 20);
		int h = a.getDrawParams("CtxText").getHeight();
		int off = 0;
		if (sel) {
			anim.maxPosition = Math.max(0, a.getDrawParams("CtxText").stringWidth(item.text) - t.width);
			off = anim.position;
		}
		a.drawElement(new ClipGraphics(g, new Rectangle(t.x, t.y, t.width, h)), new Rectangle(t.x - off, t.y, t.width + off, h), item.text, "CtxText", 20);
		int lh = lineHeight("CtxDetail");
		int n = item.lines.size();
		off = 0;
		if (sel) {
			anim.maxStep = Math.max(0, (n - slider.j) * lh);
			off = anim.step;
		}
		ClipGraphics dg = new ClipGraphics(g, new Rectangle(t.x, t.y + h, t.width, Math.min(n, slider.j) * lh));
		for (int k = 0; k < n; k++)
			a.drawElement(dg, new Rectangle(t.x, t.y + h + k * lh - off, t.width, lh), (String) item.lines.elementAt(k), "CtxDetail", 20);
		return t.height;
	}

	public int getCount() {
		return slider.a.size();
	}

	public int itemHeight(int i) {
		return ((SliderItem) slider.a.elementAt(i)).e;
	}

	public int selectedItemHeight(int i) {
		return itemHeight(i);
	}

	public int paintItem(ClipGraphics g, Rectangle r, int i) {
		a(g, r, i);
		return r.height;
	}

	public int paintSelectedItem(ClipGraphics g, Rectangle r, int i) {
		return paintItem(g, r, i);
	}

	public void paintScrollbar(ClipGraphics g, Rectangle r, int position, int range, int visible) {
		int w = a.getControlStyle("ScrollBar").getWidth();
		a.drawControl(g, new Rectangle(r.x + r.width - w, r.y, w, r.height), position, range, visible, "ScrollBar");
	}

	public void paintBackground(ClipGraphics g, Rectangle bounds) {
		a.drawFill(g, bounds, "Background");
	}
}
