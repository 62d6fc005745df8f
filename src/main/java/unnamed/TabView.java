/*
 * Shows chat sessions as a row of tabs over a status bar, with the selected session painting the
 * area below. The tabs vector holds the sessions and entries holds one TabEntry per session with
 * its size and x position; relayoutTabs keeps the two in step and must run after any change to the
 * tabs or the selection. Tab sizes, the footer height and the margin come from the skin in
 * reloadSkin. Key and pointer input either switches tabs or is forwarded to the selected session
 * with y moved below the tab bar, and the listener hears of changes and repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabView implements ChatEventListener, PointerListener, ValueHandler, DataListener {
	public ViewListener listener;
	public Displayable[] displayables;
	private Vector tabs;
	/**
	 * One TabEntry per session; after relayoutTabs entry i has tabIndex i, so entries and tabs
	 * share indexes.
	 */
	private Vector entries;
	/**
	 * Index into entries of the selected tab, or -1 while none is selected.
	 */
	public int selectedIndex;
	private int width;
	private int height;
	private int clientWidth;
	private int clientHeight;
	/**
	 * When false, the next handleInput only sets it back to true and reports the input as handled.
	 */
	private boolean needsInit;
	private PopUp popUp;
	public int layoutMode;
	public int tabLimit;
	/**
	 * Horizontal shift added to every tab's offsetX when painting and subtracted again on pointer
	 * hits; set by updateScrollOffset.
	 */
	public int scrollOffset;
	private Skin skin;
	/**
	 * 5 on views wider than 176 pixels, otherwise 1; recomputed in setSize and reloadSkin.
	 */
	public int topMargin = 5;
	/**
	 * Status bar height below the tabs; reloadSkin sets it to the Logo image height plus the
	 * StatusBar top and bottom insets.
	 */
	public int footerHeight = 25;
	public int selectedTabWidth;
	public int unselectedTabWidth;
	public int selectedTabHeight;
	public int unselectedTabHeight;
	/**
	 * paint makes its font check only once; textFix is appended to "TabStatus" to pick the element
	 * name, "B" when ConnectionType.useBoldStatusFont() is true.
	 */
	public static boolean fontChecked = false;
	public static String textFix = "";
	/**
	 * Time of the last accepted tab switch at the list ends, used for the 500 ms debounce in
	 * handleInput.
	 */
	private long lastActionTime;
	/**
	 * y of the last press, or Integer.MIN_VALUE after a release; drags and releases go to the
	 * session only when the press was below the tab bar.
	 */
	private int lastPointerY;

	public TabView() {
		this.tabs = new Vector();
		this.entries = new Vector();
		this.selectedIndex = -1;
		this.width = -1;
		this.height = -1;
		this.clientWidth = -1;
		this.clientHeight = -1;
		this.layoutMode = 2;
		this.tabLimit = 5;
		this.needsInit = true;
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font statusFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont.getHeight();
		largeFont.getHeight();
		largeFont.getBaselinePosition();
		statusFont.getHeight();
		statusFont.getHeight();
		statusFont.getBaselinePosition();
		this.scrollOffset = 0;
		this.listener = null;
		this.displayables = null;
		this.skin = SkinManager.getInstance().skin;
		// reloadSkin needs the skin to hold TabSelected, TabUnselected and Logo images: loadImage
		// returns null for a missing one and reading its size then throws. The width is still -1
		// here, so topMargin becomes 1 until setSize.
		this.reloadSkin();
	}

	/**
	 * The session is sized to the current client area (-1 by -1 before the first setSize) and
	 * linked back to this view before relayoutTabs creates its TabEntry. Adding does not change
	 * the selection, so a first tab stays unselected until setSelectedIndex.
	 */
	public final void addTab(ChatSession tab) {
		Util.log("TabCtrl::addTabItem class:" + tab.getClass());
		tab.updateLayout();
		this.tabs.addElement(tab);
		tab.setSize(this.clientWidth, this.clientHeight);
		tab.setTabs(this);
		this.relayoutTabs();
		if (this.listener != null) {
			this.listener.itemChanged(tab);
		}

	}

	public final synchronized boolean removeTab(ChatTab tab) {
		int tabIndex = -1;
		boolean removed = false;

		int i;
		for (i = 0; i < this.tabs.size(); ++i) {
			if (this.tabs.elementAt(i) == tab) {
				tabIndex = i;
				break;
			}
		}

		if (tabIndex >= 0) {
			// a removed selected tab passes the selection to its neighbour before it goes
			if (this.selectedIndex == tabIndex && this.tabs.size() > 1) {
				this.setSelectedIndex(tabIndex > 0 ? tabIndex - 1 : 1);
			}

			removed = this.tabs.removeElement(tab);
			if (removed) {
				// Later entries shift down by one, so a selection at or after the removed index
				// moves with them. Example: tabs A, B, C with A selected; removing A first selects
				// B at 1, which then becomes 0 and is still B. Removing the only tab leaves -1.
				if (this.selectedIndex >= tabIndex) {
					--this.selectedIndex;
				}
				this.relayoutTabs();
			}
		}

		return removed;
	}

	/**
	 * topMargin is set first so getTabBarHeight uses the new value. Example: 240 by 320 with a
	 * 20-pixel selected tab and a 25-pixel footer gives a 50-pixel bar and a 240 by 270 client
	 * area. Only the selected session and the pop-up are resized, and only when the client size
	 * changes.
	 */
	public final void setSize(int w, int h) {
		this.width = w;
		this.height = h;
		this.topMargin = w > 176 ? 5 : 1;
		int rw = w;
		int rh = h - this.getTabBarHeight();
		this.relayoutTabs();
		if (this.clientWidth != rw || this.clientHeight != rh) {
			this.clientWidth = rw;
			this.clientHeight = rh;
			ChatSession selTabController;
			if ((selTabController = this.getSelectedTab()) != null) {
				selTabController.setSize(this.clientWidth, this.clientHeight);
			}

			if (this.popUp != null) {
				this.popUp.setSize(this.clientWidth, this.clientHeight, this.getTabBarHeight());
			}
		}

	}

	/**
	 * x is ignored; the listener is asked to redraw the whole view.
	 */
	public final void requestRepaint(int x) {
		if (this.listener != null) {
			this.listener.boundsChanged(0, 0, this.width, this.height);
		}

	}

	/**
	 * popUp must be non-null; it gets a back-reference and the current client size and bar height
	 * at once.
	 */
	public final void setPopUp(PopUp popUp) {
		this.popUp = popUp;
		this.popUp.tabView = this;
		this.popUp.setSize(this.clientWidth, this.clientHeight, this.getTabBarHeight());
	}

	/**
	 * Height above the client area: margin, selected tab height and status bar.
	 */
	public final int getTabBarHeight() {
		return this.topMargin + this.selectedTabHeight + this.footerHeight;
	}

	// Keeps the selected tab, and where possible one neighbour on each side, inside the visible width.
	private void updateScrollOffset() {
		// pos is the selected tab's x on screen. Example: width 240, tab widths 60 and 40, eight
		// tabs, selecting index 5 (offsetX 200) at offset 0: pos 200 is past 180, so the strip is
		// right-aligned (offset -100, pos 180); pos then lies in the right half within 140 of the
		// edge, so the offset becomes -60, drawing the tab at 140 and the next one at 200.
		if (0 <= this.selectedIndex && this.selectedIndex < this.entries.size()) {
			int totalW = this.selectedTabWidth + this.unselectedTabWidth * (this.entries.size() - 1);
			TabEntry selectedTab;
			int pos;
			if ((pos = (selectedTab = (TabEntry) this.entries.elementAt(this.selectedIndex)).offsetX + this.scrollOffset) < 0) {
				this.scrollOffset = -selectedTab.offsetX;
				pos = 0;
			} else if (pos > this.width - this.selectedTabWidth) {
				this.scrollOffset = this.width - totalW;
				pos = this.width - this.selectedTabWidth;
			}

			int tabIndex = selectedTab.tabIndex;
			if (pos < this.width >> 1) {
				if (tabIndex > 0 && pos < this.unselectedTabWidth) {
					this.scrollOffset = -selectedTab.offsetX + this.unselectedTabWidth;
				}
			} else if (tabIndex < this.entries.size() - 1 && pos > this.width - this.unselectedTabWidth - this.selectedTabWidth) {
				this.scrollOffset = -selectedTab.offsetX + this.width - this.selectedTabWidth - this.unselectedTabWidth;
			}

		} else {
			// With no valid selection the strip is drawn unshifted.
			this.scrollOffset = 0;
		}
	}

	/**
	 * Entries are trimmed from the front or appended until their count matches the tabs; each is
	 * then re-indexed, which refreshes its size for the current selection, and placed left to
	 * right. Example: selected index 1, widths 60 and 40 give x offsets 0, 40, 100, 140.
	 */
	private void relayoutTabs() {
		int i;
		TabEntry tabEntry;
		if (this.tabs.size() != this.entries.size()) {
			while (this.tabs.size() < this.entries.size()) {
				this.entries.removeElementAt(0);
			}

			while (this.tabs.size() > this.entries.size()) {
				this.entries.addElement(new TabEntry(this, 0, 0, this.entries.size()));
			}
		}

		int offset = 0;

		for (i = 0; i < this.tabs.size(); ++i) {
			(tabEntry = (TabEntry) this.entries.elementAt(i)).setIndex(i);
			tabEntry.offsetX = offset;
			offset += tabEntry.width;
		}

		this.updateScrollOffset();
	}

	/**
	 * The tab bar is drawn first through a ClipGraphics limited to the bar, then the selected
	 * tab's name centred in the status bar, then the selected session below clientY and the pop-up
	 * over it. Exceptions from the client or pop-up paint are logged and not rethrown, so the bar
	 * already drawn stays.
	 */
	public final void paint(ClipGraphics g, Rectangle bounds) {
		int statusY;
		int clientY = (statusY = this.topMargin + this.selectedTabHeight + bounds.y) + this.footerHeight;
		if (!fontChecked) {
			fontChecked = true;
			if (ConnectionType.useBoldStatusFont()) {
				textFix = "B";
			} else {
				textFix = "";
			}
		}

		int i;
		TabEntry tabEntry;
		Rectangle headerBounds = new Rectangle(bounds);
		headerBounds.height = this.topMargin + this.selectedTabHeight + this.footerHeight;
		ClipGraphics headerGraphics = new ClipGraphics(g, headerBounds);
		// The clip covers the whole bar, while bounds shrink to the strip area for the background.
		headerBounds.height = this.topMargin + this.selectedTabHeight;
		this.paintBackground(headerGraphics, headerBounds);
		headerBounds.y = statusY;
		headerBounds.height = this.footerHeight;
		this.paintStatusBar(headerGraphics, headerBounds);

		for (i = 0; i < this.entries.size(); ++i) {
			tabEntry = (TabEntry) this.entries.elementAt(i);
			ChatSession tab = (ChatSession) this.tabs.elementAt(tabEntry.tabIndex);
			headerBounds.x = tabEntry.offsetX + this.scrollOffset + bounds.x;
			headerBounds.y = tabEntry.offsetY + bounds.y;
			headerBounds.width = tabEntry.width;
			headerBounds.height = tabEntry.height;
			this.paintTabFrame(headerGraphics, headerBounds, i == this.selectedIndex);
			this.paintTabIcons(headerGraphics, headerBounds, tab, i == this.selectedIndex);
		}

		if (this.selectedIndex >= 0 && this.selectedIndex < this.entries.size()) {
			tabEntry = (TabEntry) this.entries.elementAt(this.selectedIndex);
			ChatSession ctrl;
			if ((ctrl = (ChatSession) this.tabs.elementAt(tabEntry.tabIndex)).getName() != null) {
				DrawParams params = this.skin.getDrawParams("TabStatus" + textFix);
				// statusX is centred on the view width, measured from 0 rather than bounds.x.
				// Example: width 240 and text 180 wide: 30 would end at 210, past 190, so it is
				// recentred within the first 190 pixels at 5.
				int statusX = (this.width - params.stringWidth(ctrl.getName())) / 2;
				i = statusY + (this.footerHeight - params.getHeight()) / 2;
				int w = params.stringWidth(ctrl.getName());
				int h = params.getHeight();
				Rectangle statusRect;
				// keep the status text clear of the logo on the right
				if (statusX + w > this.width - 50) {
					statusX = (this.width - 50 - params.stringWidth(ctrl.getName())) / 2;
					statusRect = new Rectangle(statusX, i, w, h);
				} else {
					statusRect = new Rectangle(statusX, i, w, h);
				}

				this.skin.drawElement(g, statusRect, ctrl.getName(), "TabStatus" + textFix, 0);
			}

			try {
				Rectangle clientBounds;
				(clientBounds = new Rectangle(bounds)).y = clientY;
				// The client area starts below the tab bar and loses that height.
				clientBounds.height -= this.topMargin + this.selectedTabHeight + this.footerHeight;
				ctrl.paintClient(new ClipGraphics(g, clientBounds), clientBounds);
				if (this.popUp != null) {
					this.popUp.paint(g);
				}
			} catch (Exception e) {
				Util.log("Error in TabCtrl::tab.paintClient", e);
			}

		}
	}

	/**
	 * Each paint helper saves the clip, narrows it to bounds, draws and restores it, so the
	 * drawing is kept to bounds.
	 */
	private void paintBackground(ClipGraphics g, Rectangle bounds) {
		Rectangle clip = g.getClip();
		g.clipTo(bounds);
		this.skin.drawLayered(g, bounds, "Background", "Background");
		g.clipTo(clip);
	}

	private void paintTabFrame(ClipGraphics g, Rectangle bounds, boolean selected) {
		Rectangle clip = g.getClip();
		g.clipTo(bounds);
		if (selected) {
			this.skin.drawImage(g, bounds.x, bounds.y, "TabSelected", 0);
		} else {
			this.skin.drawImage(g, bounds.x, bounds.y, "TabUnselected", 0);
		}

		g.clipTo(clip);
	}

	private void paintStatusBar(ClipGraphics g, Rectangle bounds) {
		Rectangle clip = g.getClip();
		g.clipTo(bounds);
		TextStyle tStyle = this.skin.getBorderInsets("StatusBar");
		this.skin.drawLayered(g, bounds, "StatusBar", "StatusBar");
		// The logo is anchored by its top-right corner at the bar's right edge, below the top
		// inset.
		this.skin.drawImage(g, bounds.x + bounds.width, bounds.y + tStyle.getTop(), "Logo", Graphics.TOP | Graphics.RIGHT);
		g.clipTo(clip);
	}

	/**
	 * Status 0 to 3 picks one base icon, other values draw none; the download, upload and typing
	 * overlays (flags 2, 1, 4) then draw in that order at the same corner, later ones on top.
	 * Selected tabs use the "Sel_" images.
	 */
	private void paintTabIcons(ClipGraphics g, Rectangle bounds, ChatSession tab, boolean selected) {
		int status = tab.getStatusIcon();
		Rectangle clip = g.getClip();
		g.clipTo(bounds);
		String skinImage;
		switch (status) {
			case 0:
				skinImage = selected ? "Sel_Offline" : "Offline";
				this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
				break;
			case 1:
				skinImage = selected ? "Sel_Online" : "Online";
				this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
				break;
			case 2:
				skinImage = selected ? "Sel_Updating" : "Updating";
				this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
				break;
			case 3:
				skinImage = selected ? "Sel_Book" : "Book";
				this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
		}

		if (tab.hasStatus(2)) {
			skinImage = selected ? "Sel_FileDwn" : "FileDwn";
			this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
		}

		if (tab.hasStatus(1)) {
			skinImage = selected ? "Sel_FileUpl" : "FileUpl";
			this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
		}

		if (tab.hasStatus(4)) {
			skinImage = selected ? "Sel_IsTyping" : "IsTyping";
			this.skin.drawImage(g, bounds.x, bounds.y, skinImage, 0);
		}

		g.clipTo(clip);
	}

	/**
	 * UP and DOWN go to the selected session and count as handled only if it consumes them; LEFT
	 * and RIGHT switch tabs with wrap-around and always count as handled. Example: three tabs with
	 * index 0 selected, LEFT selects 2.
	 */
	public final boolean handleInput(int cmd, int viewportWidth, int viewportHeight, int[] rect) {
		boolean handled = false;
		if (this.listener != null) {
			this.listener.onActiveChanged(true);
		}

		synchronized (this) {
			if (!this.needsInit) {
				this.needsInit = true;
				handled = true;
			} else {
				switch (cmd) {
					case Canvas.UP:
					case Canvas.DOWN:
						ChatSession current = this.getSelectedTab();
						handled = current != null && current.handleEvent(cmd, viewportWidth, viewportHeight, rect);
					default:
				}
			}

			// ignore tab switches at the ends of the list that follow each other within 500 ms
			if (ConnectionType.needsTabDebounce()) {
				// LEFT is throttled when the selection is 0 or 1, RIGHT when it is 0 or the last
				// index; a throttled command becomes 0, which no case matches. A throttled press
				// leaves lastActionTime unchanged, so the 500 ms run from the last accepted press.
				if (cmd != Canvas.LEFT || this.selectedIndex != 1 && this.selectedIndex != 0) {
					if (cmd == Canvas.RIGHT && (this.selectedIndex == 0 || this.selectedIndex == this.tabs.size() - 1)) {
						long now;
						if ((now = System.currentTimeMillis()) - this.lastActionTime < 500L) {
							cmd = 0;
						} else {
							this.lastActionTime = now;
						}
					}
				} else {
					long now;
					if ((now = System.currentTimeMillis()) - this.lastActionTime < 500L) {
						cmd = 0;
					} else {
						this.lastActionTime = now;
					}
				}
			}

			switch (cmd) {
				case Canvas.LEFT:
					handled = true;
					int prevIndex;
					if ((prevIndex = this.selectedIndex - 1) < 0) {
						prevIndex = this.tabs.size() - 1;
					}

					this.setSelectedIndex(prevIndex);
					this.tabs.elementAt(this.selectedIndex);
					break;
				case Canvas.RIGHT:
					int nextIndex;
					if ((nextIndex = this.selectedIndex + 1) >= this.tabs.size()) {
						nextIndex = 0;
					}

					this.setSelectedIndex(nextIndex);
					handled = true;
					this.tabs.elementAt(this.selectedIndex);
				default:
			}

			return handled;
		}
	}

	/**
	 * Goes through the entry's tabIndex, which equals selectedIndex after relayoutTabs.
	 */
	public final ChatSession getSelectedTab() {
		if (this.selectedIndex < 0) {
			return null;
		} else {
			TabEntry entry = (TabEntry) this.entries.elementAt(this.selectedIndex);
			return (ChatSession) this.tabs.elementAt(entry.tabIndex);
		}
	}

	/**
	 * Negative indexes only log. Larger ones are clamped to the last entry, e.g. 5 with three tabs
	 * becomes 2. The old session is hidden on each displayable, the layout redone because tab
	 * sizes depend on the selection, the new session shown, and the listener told itemChanged then
	 * selectionChanged.
	 */
	public final void setSelectedIndex(int index) {
		if (index >= 0) {
			if (this.selectedIndex == index) {
				return;
			}

			index = Math.min(index, this.entries.size() - 1);
			if (this.selectedIndex != index) {
				TabEntry cursor;
				ChatSession tabController;
				int i;
				if (this.selectedIndex >= 0 && this.displayables != null) {
					cursor = (TabEntry) this.entries.elementAt(this.selectedIndex);
					tabController = (ChatSession) this.tabs.elementAt(cursor.tabIndex);

					for (i = 0; i < this.displayables.length; ++i) {
						tabController.setVisibleOn(this.displayables[i], false);
					}
				}

				this.selectedIndex = index;
				this.relayoutTabs();
				cursor = (TabEntry) this.entries.elementAt(this.selectedIndex);
				tabController = (ChatSession) this.tabs.elementAt(cursor.tabIndex);
				if (this.displayables != null) {
					for (i = 0; i < this.displayables.length; ++i) {
						tabController.setVisibleOn(this.displayables[i], true);
					}
				}

				this.updateScrollOffset();
				if (this.listener != null) {
					TabEntry te = (TabEntry) this.entries.elementAt(this.selectedIndex);
					ChatSession tc = (ChatSession) this.tabs.elementAt(te.tabIndex);
					this.listener.itemChanged(tc);
					this.listener.selectionChanged(tc);
				}
			}
		}

		if (index < 0) {
			Util.log("TabCtrl::setSelectedIndex index:" + index);
		}

	}

	/**
	 * Arrow keys, after translation, go to handleInput with the client size and the whole view as
	 * the rectangle; other keys go to the selected session.
	 */
	public final void keyPressed(int keyCode) {
		if (this.listener != null) {
			this.listener.onActiveChanged(true);
		}

		switch (keyCode = translateKey(keyCode)) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				if (!this.handleInput(keyCode, this.clientWidth, this.clientHeight, new int[]{0, 0, this.width, this.height})) {
					return;
				}
				break;
			default:
				ChatEventListener ctrl;
				if ((ctrl = this.getSelectedTab()) != null) {
					ctrl.keyPressed(keyCode);
				}

		}
	}

	public final void keyRepeated(int keyCode) {
		switch (keyCode = translateKey(keyCode)) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				if (!this.handleInput(keyCode, this.clientWidth, this.clientHeight, new int[]{0, 0, this.width, this.height})) {
					return;
				}
				break;
			default:
				ChatEventListener ctrl;
				if ((ctrl = this.getSelectedTab()) != null) {
					ctrl.keyRepeated(keyCode);
				}

		}
	}

	/**
	 * Arrow releases are dropped here; only other keys reach the session.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode = translateKey(keyCode)) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				return;
			default:
				ChatEventListener ctrl;
				if ((ctrl = this.getSelectedTab()) != null) {
					ctrl.keyReleased(keyCode);
				}

		}
	}

	public final void setDisplayables(Displayable[] newDisplayables) {
		if (this.displayables != newDisplayables) {
			Util.log("TabCtrl::setDisplayable displayable:" + newDisplayables);
			this.displayables = newDisplayables;
		}
	}

	// Maps the device's arrow key codes to the navigation commands.
	private static int translateKey(int keyCode) {
		switch (keyCode) {
			case -4:
				keyCode = Canvas.RIGHT;
				break;
			case -3:
				keyCode = Canvas.LEFT;
				break;
			case -2:
				keyCode = Canvas.DOWN;
				break;
			case -1:
				keyCode = Canvas.UP;
		}

		return keyCode;
	}

	public final int getTabCount() {
		return this.tabs.size();
	}

	/**
	 * Returns null for an index outside the tab list.
	 */
	public final ChatSession getTab(int index) {
		ChatSession tab = null;
		if (index >= 0 && index < this.tabs.size()) {
			tab = (ChatSession) this.tabs.elementAt(index);
		}

		return tab;
	}

	/**
	 * Matches by identity and returns -1 when absent.
	 */
	public final int indexOfTab(ChatSession tab) {
		for (int i = 0; i < this.tabs.size(); ++i) {
			if (this.tabs.elementAt(i) == tab) {
				return i;
			}
		}

		return -1;
	}

	public final void repaintTab(ChatSession tab) {
		this.repaintTabArea(tab, 0, 0, this.clientWidth, this.clientHeight);
	}

	/**
	 * Only the selected tab triggers a repaint. The area moves down by the selected tab height and
	 * its height grows by the bar height; e.g. a 270-pixel client in a 320-pixel view adds 50.
	 */
	private void repaintTabArea(ChatSession tab, int rx, int ry, int rw, int rh) {
		int idx = this.indexOfTab(tab);
		int sel = this.selectedIndex;
		if (idx >= 0 && idx == sel) {
			int x = rx + (this.width - this.clientWidth) / 2;
			int y = ry + this.selectedTabHeight;
			if (this.listener != null) {
				this.listener.boundsChanged(x, y, rw, rh + (this.height - this.clientHeight));
			}
		}

	}

	public final void repaintSelectedTab() {
		if (this.listener != null) {
			this.listener.itemChanged(this.getSelectedTab());
		}

	}

	/**
	 * displayables must be set, since reading its length otherwise throws; updateCommands runs
	 * once per displayable.
	 */
	public final void detachTab(ChatSession tab) {
		for (int i = 0; i < this.displayables.length; ++i) {
			tab.updateCommands();
		}

	}

	/**
	 * Presses below the tab bar go to the session with y relative to the client top, e.g. bar 50
	 * and y 120 give 70. The press y is kept for the release and for drags.
	 */
	public final void pointerPressed(int x, int y) {
		if (this.listener != null) {
			this.listener.onActiveChanged(true);
		}

		int tb = this.getTabBarHeight();
		if (y > tb) {
			synchronized (this) {
				PointerListener ctrl = this.getSelectedTab();
				if (ctrl != null) {
					ctrl.pointerPressed(x, y - tb);
				}
			}
		}

		this.lastPointerY = y;
	}

	/**
	 * A release goes to the session when it or its press was below the bar; otherwise x is moved
	 * into strip coordinates and each entry containing the point is selected. Edges are inclusive,
	 * so a point on a shared edge selects both tabs in turn and the later one stays.
	 */
	public final void pointerReleased(int x, int y) {
		int tb = this.getTabBarHeight();
		int i;
		TabEntry t;
		if (y > tb || this.lastPointerY > tb) {
			synchronized (this) {
				PointerListener ctrl = this.getSelectedTab();
				if (ctrl != null) {
					ctrl.pointerReleased(x, y - tb);
				}

			}
		} else {
			x -= this.scrollOffset;
			synchronized (this) {
				for (i = 0; i < this.entries.size(); ++i) {
					t = (TabEntry) this.entries.elementAt(i);
					if (x >= t.offsetX && x <= t.offsetX + t.width && y >= t.offsetY && y <= t.offsetY + t.height) {
						this.setSelectedIndex(t.tabIndex);
					}
				}

			}
		}

		this.lastPointerY = Integer.MIN_VALUE;
	}

	/**
	 * Drags go to the session only while a press below the bar is active; after a release
	 * lastPointerY is Integer.MIN_VALUE.
	 */
	public final void pointerDragged(int x, int y) {
		int tb = this.getTabBarHeight();
		if (this.lastPointerY > tb) {
			synchronized (this) {
				PointerListener ctrl = this.getSelectedTab();
				if (ctrl != null) {
					ctrl.pointerDragged(x, y - tb);
				}
			}
		}

	}

	/**
	 * Only RIGHT acts, moving to the next tab through handleInput and its debounce.
	 */
	public final void onValue(int dir) {
		int[] rect = new int[]{0, 0, this.width, this.height};
		switch (dir) {
			case Canvas.RIGHT:
				this.handleInput(dir, this.clientWidth, this.clientHeight, rect);
			default:
		}
	}

	/**
	 * Each session re-lays out its content for the new skin after the tab sizes are reloaded.
	 */
	public final void onSkinChanged(ModelRef ref) {
		this.skin = ref.skin;
		this.reloadSkin();

		for (int i = 0; i < this.tabs.size(); ++i) {
			((ChatSession) this.tabs.elementAt(i)).updateLayout();
		}

	}

	/**
	 * Tab sizes come from the TabSelected and TabUnselected image dimensions; ChatTab.applySkin
	 * gets the current width, which is -1 before setSize.
	 */
	private void reloadSkin() {
		SizedImage selectedImage = this.skin.loadImage("TabSelected");
		SizedImage unselectedImage = this.skin.loadImage("TabUnselected");
		this.selectedTabWidth = selectedImage.getWidth();
		this.selectedTabHeight = selectedImage.getHeight();
		this.unselectedTabWidth = unselectedImage.getWidth();
		this.unselectedTabHeight = unselectedImage.getHeight();
		TextStyle statusStyle = this.skin.getBorderInsets("StatusBar");
		this.footerHeight = this.skin.loadImage("Logo").getHeight() + statusStyle.getTop() + statusStyle.getBottom();
		if (this.width > 176) {
			this.topMargin = 5;
		} else {
			this.topMargin = 1;
		}

		ChatTab.applySkin(this.skin, this.width);
		if (ConnectionType.useBoldStatusFont()) {
			textFix = "B";
		}

		Util.log("TextFixStr = " + textFix);
	}

	/**
	 * Static access to the tab list, used by TabEntry to check its index.
	 */
	public static Vector getTabs(TabView control) {
		return control.tabs;
	}
}
