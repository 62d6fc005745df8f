/*
 * Holds the rows, has the shared SliderPainter paint them under its lock, and turns pointer input
 * into scrolling or selection. The constructor starts the animation thread at once. select()
 * zeroes that thread's offsets and limits so a new selection starts unscrolled.
 * SliderPainter.paintRow fills the limits in again while painting, and redraw only asks the
 * listener to repaint when there is something to scroll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A list of SliderItems painted by a SliderPainter; the selected item is kept
 * visible and its long texts are scrolled by an AnimationThread.
 */
public abstract class Slider {
	public Vector items = new Vector();
	public SliderPainter painter;
	public int detailLines = 1; // lines of detail text shown
	AnimationThread anim = new AnimationThread(this);
	private int width, height, dragY;
	private boolean dragged;

	public Slider(SliderPainter painter) {
		this.painter = painter;
		anim.running = true;
		new Thread(anim).start();
	}

	public abstract SliderItem addItem(String text, Image image, boolean update);

	public abstract void notifyListener();

	public final void removeAllItems(boolean resetSelection) {
		items.removeAllElements();
		if (resetSelection)
			select(0);
	}

	public final void removeAllItems() {
		removeAllItems(true);
	}

	public final void select(int index) {
		painter.selected = index;
		anim.position = anim.step = anim.maxPosition = anim.maxStep = 0;
	}

	public final int getSelectedIndex() {
		return painter.selected;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final void addItem(String text, Image image) {
		addItem(text, image, false);
	}

	public final void paint(ClipGraphics g, Rectangle bounds) {
		// The painter reads rows through this back-reference, so it is set again on every paint.
		painter.slider = this;
		synchronized (painter.lock) {
			// Clamps a stale selection after rows were removed, e.g. selected 5 with 3 items
			// becomes 2. An empty list keeps its index.
			if (painter.selected >= items.size() && items.size() > 0)
				select(items.size() - 1);
			painter.drawPage(g, bounds);
		}
	}

	public final void redraw() {
		if (anim.maxPosition > 0 || anim.maxStep > 0)
			notifyListener();
	}

	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
		// Row heights depend on the width that SliderItem.updateHeight reads through getWidth, so
		// the size is stored first and then every row is remeasured.
		synchronized (painter.lock) {
			for (int k = 0; k < items.size(); k++)
				((SliderItem) items.elementAt(k)).updateHeight();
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
		synchronized (painter.lock) {
			// Moves only once the pointer has travelled at least the first visible row's height,
			// e.g. with 20 px rows a 15 px drag does nothing. Dragging upward (y decreasing)
			// scrolls forward by one row.
			if (items.size() == 0 || Math.abs(dragY - y) < ((SliderItem) items.elementAt(painter.firstVisible)).height)
				return;
			painter.scrollTo(painter.firstVisible + (dragY > y ? 1 : -1));
		}
		// dragY is reset only after a scroll, so small moves add up until they reach a row's
		// height.
		dragY = y;
		dragged = true;
		notifyListener();
	}

	public void pointerReleased(int x, int y) {
		if (!dragged) {
			// A tap without a drag selects the row under the point, probed 3 pixels higher.
			select(painter.pageAt(y - 3));
			painter.setFrozen(false);
		}
		notifyListener();
	}
}
