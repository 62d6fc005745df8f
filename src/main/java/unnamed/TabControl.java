/*
 * Wraps a TabView as an LCDUI CustomItem. The item's size, painting, key and pointer events all go
 * straight to the TabView, and each time the item is shown it registers itself as the TabView's
 * listener. Listener callbacks that change the picture become repaint requests, while selection
 * and active-state changes are passed on to nextListener. Traversal is also reported to
 * valueHandler and to the ChatView, which decides whether focus stays on the item.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * The item that shows the tabs inside ChatView's Form, as TabCanvas does on a Canvas.
 */
public final class TabControl extends CustomItem implements ViewListener {
    private TabView tabs;
    private ChatView view;
    private int w, h;
    public ChatEventListener keyHandler;
    public ViewListener nextListener;
    public ValueHandler valueHandler;
    public long lastKeyTime;

    public TabControl(TabView tabs, int w, int h) {
        super(null);
        this.tabs = tabs;
        this.w = w;
        this.h = h;
    }

    public final void setListener(ChatView view) {
        this.view = view;
    }

    public final void setPreferredSize(int w, int h) {
        this.w = w;
        this.h = h;
        super.setPreferredSize(w, h);
    }

    protected final int getMinContentWidth() {
        return 0;
    }

    protected final int getMinContentHeight() {
        return 0;
    }

    protected final int getPrefContentWidth(int height) {
        return w;
    }

    protected final int getPrefContentHeight(int width) {
        return h;
    }

    protected final void paint(Graphics g, int w, int h) {
        // The caller's clip is saved so it can be restored after the item-sized clip below, even
        // when painting throws.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        try {
            g.clipRect(0, 0, w, h);
            // The TabView is resized on every paint to the size the Form actually gives, which can
            // differ from the preferred w and h.
            tabs.setSize(w, h);
            tabs.paint(new ClipGraphics(g), new Rectangle(0, 0, w, h));
        } catch (Exception e) {
            Util.log("Error in TabControl::paint", e);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public final void showNotify() {
        // Set on each show, so the TabView's callbacks reach this item.
        tabs.listener = this;
    }

    public final void reset() {
        invalidate();
    }

    public final void redraw() {
        repaint();
    }

    public final void showTab(ChatSession tab) {
        itemChanged(tab);
    }

    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        // Traversal counts as key activity, so the time is stamped before anything else.
        lastKeyTime = System.currentTimeMillis();
        if (valueHandler != null) {
            valueHandler.onValue(dir);
        }
        // Passes the preferred size fields, not the size last painted.
        tabs.handleInput(dir, w, h, visRect);
        // Returning true keeps focus on the item. That happens when there is no view, or when
        // onTraverse returns false.
        return view == null || !view.onTraverse(this);
    }

    protected final void keyPressed(int keyCode) {
        // keyHandler sees the key before the TabView does.
        if (keyHandler != null) {
            keyHandler.keyPressed(keyCode);
        }
        tabs.keyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        tabs.keyRepeated(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        tabs.keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        tabs.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        tabs.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        tabs.pointerDragged(x, y);
    }

    public final void itemChanged(ChatSession item) {
        repaint();
    }

    public final void boundsChanged(int x, int y, int width, int height) {
        // Only the changed area is repainted.
        repaint(x, y, width, height);
    }

    public final void selectionChanged(ChatSession item) {
        if (nextListener != null) {
            nextListener.selectionChanged(item);
        }
    }

    public final void onActiveChanged(boolean active) {
        if (nextListener != null) {
            nextListener.onActiveChanged(active);
        }
    }
}
