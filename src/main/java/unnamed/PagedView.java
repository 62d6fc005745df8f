/*
 * Lays out and paints a vertical run of variable-height items, where the selected item uses its
 * own height and painter, and maps pixel offsets back to item indices. drawPage first calls
 * fillWindow to move firstVisible until the selected item fits. It then paints downward from there
 * and passes the scroll figures to paintScrollbar. fillWindow records the view height in limit,
 * which pageAt and setFrozen reuse. drawPage, scrollTo, fillWindow and pageAt all synchronize on
 * lock.
 */
package unnamed;

/**
 * A vertical list of items, one of which is drawn as selected.
 */
public abstract class PagedView {
	public int selected;
	public int firstVisible;
	/**
	 * While true, fillWindow returns at once, so a position set by scrollTo survives later draws.
	 */
	public boolean frozen;
	/**
	 * Last height given to fillWindow; pageAt stops walking items once it is reached.
	 */
	private int limit;
	public Object lock = new Object();

	/**
	 * Returns how many items were painted. Each paint method returns the height it used, and y
	 * advances by that amount while y stays less than b below the inset top, so the last item may
	 * be clipped.
	 */
	public final int drawPage(ClipGraphics g, Rectangle bounds) {
		synchronized (lock) {
			int i = getCount(); // Number of items
			int b = bounds.height;
			paintBackground(g, bounds);
			bounds.x += 3;
			bounds.y += 3;
			bounds.width -= 6;
			bounds.height -= 6;
			if (i == 0) {
				return 0;
			}
			fillWindow(b);
			int item = firstVisible;
			Rectangle paintBounds = new Rectangle(bounds);
			int scrollRange;
			while (paintBounds.y - b < bounds.y) {
				if (item != selected) {
					paintBounds.height = itemHeight(item);
					paintBounds.y += paintItem(
							new ClipGraphics(g, paintBounds), paintBounds, item);
				} else {
					paintBounds.height = selectedItemHeight(item);
					paintBounds.y += paintSelectedItem(new ClipGraphics(g,
							paintBounds), paintBounds, item);
				}
				++item;
				// Stop after the last item
				if (item == i)
					break;
			}
			// Position is the summed itemHeight above firstVisible; range is the height of all
			// items, the selected one at its own height, minus b.
			int selectedItemY = 0;
			for (int k = 0; k < firstVisible; k++) {
				selectedItemY += itemHeight(k); 
			}
			
			scrollRange = 0;
			for (int k = 0; k < i; k++) {
				if (k != selected)
					scrollRange += itemHeight(k);
				else
					scrollRange += selectedItemHeight(k);
			}
			scrollRange -= b;
			// The scrollbar appears only when some items were not painted.
			if (item - firstVisible < i) {
				paintScrollbar(g, bounds, selectedItemY, scrollRange, b);
			}
			return item - firstVisible;
		}
	}

	public final void setFrozen(boolean flag) {
		frozen = flag;
		if (!frozen) {
			fillWindow(limit);
		}
	}

	/**
	 * Freezing first stops the next drawPage from pulling firstVisible back to the selection.
	 */
	public final void scrollTo(int i) {
		synchronized (lock) {
			setFrozen(true);
			firstVisible = i < 0 ? 0 : i;
			firstVisible = firstVisible >= getCount() ? (getCount() - 1)
					: firstVisible;
		}
	}

	// Moves the first visible item so that the selected one fits in the given height
	private void fillWindow(int height) {
		synchronized (lock) {
			if (frozen) {
				return;
			}
			limit = height;
			firstVisible = firstVisible < selected ? firstVisible : selected;
			int i = getCount();
			boolean flag = false;
			// Each pass walks down from firstVisible subtracting heights. If the selected item is
			// not reached, or leaves no positive space, firstVisible moves down one and the walk
			// repeats. Example: heights 10, selected item 3 with height 20, height 35: remaining
			// goes -15, -5, 5, ending at firstVisible 2.
			while (!flag) {
				boolean foundSelected = false;
				int j = height;
				int k = firstVisible;
				while (j > 0 && i != k) {
					if (k == selected) {
						foundSelected = true;
						flag = (j -= selectedItemHeight(k)) > 0;
						break;
					}
					j -= itemHeight(k);
					k++;
				}
				if (foundSelected == true) {
					if (!flag) {
						firstVisible++;
						if (firstVisible > selected) {
							firstVisible = selected;
							return;
						}
					}
				} else {
					firstVisible++;
					if (firstVisible >= getCount()) {
						firstVisible = getCount() - 1;
						return;
					}
				}
				if (i == k) {
					return;
				}
			}
		}
	}

	// Returns the index of the item at the given offset from the top of the visible area
	public final int pageAt(int pixel) {
		synchronized (lock) {
			int i;
			if ((i = getCount()) == 0) {
				return 0;
			}
			if (pixel < 0) {
				return firstVisible;
			}
				
			int j = 0;
			int itemHeight = 0;
			int page;
			// Past limit, the loop leaves page one beyond the last item walked; that index is
			// returned, kept below the count.
			for (page = firstVisible; j < limit; page++) {
				if (page != selected) {
					itemHeight = itemHeight(page);
				} else {
					itemHeight = selectedItemHeight(page);
				}
				if (pixel >= j && pixel < j + itemHeight) {
					return page;
				}
				j += itemHeight;
				if (page == i - 1) {
					return page;
				}
			}
			if (page >= i) {
				page--;
			}
			return page;
		}
	}

	public abstract int getCount();

	public abstract int itemHeight(int i);

	public abstract int selectedItemHeight(int i);

	public abstract int paintItem(ClipGraphics g, Rectangle r, int i);

	public abstract int paintSelectedItem(ClipGraphics g, Rectangle rect, int i);

	public abstract void paintScrollbar(ClipGraphics g, Rectangle r, int position, int range,
			int visible);

	public abstract void paintBackground(ClipGraphics g, Rectangle bounds);
}
