package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A list of SliderItems painted by a SliderPainter; the selected item is kept
 * visible and its long texts are scrolled by an AnimationThread.
 */
public abstract class Slider {
	public Vector a = new Vector();
	public SliderPainter b;
	public int j = 1; // lines of detail text shown
	AnimationThread anim = new AnimationThread(this);
	private int width, height, dragY;
	private boolean dragged;

	public Slider(SliderPainter painter) {
		b = painter;
		anim.running = true;
		new Thread(anim).start();
	}

	public abstract SliderItem addItem(String text, Image image, boolean update);

	public abstract void notifyListener();

	public final void a(boolean resetSelection) {
		a.removeAllElements();
		if (resetSelection)
			c(0);
	}

	public final void c() {
		a(true);
	}

	public final void c(int index) {
		b.selected = index;
		anim.position = anim.step = anim.maxPosition = anim.maxStep = 0;
	}

	public final int d() {
		return b.selected;
	}

	public final int i() {
		return a.size();
	}

	public final void a(String text, Image image) {
		addItem(text, image, false);
	}

	public final void b(ClipGraphics g, Rectangle bounds) {
		b.slider = this;
		synchronized (b.f) {
			if (b.selected >= a.size() && a.size() > 0)
				c(a.size() - 1);
			b.drawPage(g, bounds);
		}
	}

	public final void redraw() {
		if (anim.maxPosition > 0 || anim.maxStep > 0)
			notifyListener();
	}

	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
		synchronized (b.f) {
			for (int k = 0; k < a.size(); k++)
				((SliderItem) a.elementAt(k)).updateHeight();
		}
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public void pointerPressed(int x, int y) {
		dragY = y;
		dragged = false;
	}

	// Scrolls by one row each time the pointer moves a row's height
	public void pointerDragged(int x, int y) {
		synchronized (b.f) {
			if (a.size() == 0 || Math.abs(dragY - y) < ((SliderItem) a.elementAt(b.firstVisible)).e)
				return;
			b.scrollTo(b.firstVisible + (dragY > y ? 1 : -1));
		}
		dragY = y;
		dragged = true;
		notifyListener();
	}

	public void pointerReleased(int x, int y) {
		if (!dragged) {
			c(b.pageAt(y - 3));
			b.a(false);
		}
		notifyListener();
	}
}
