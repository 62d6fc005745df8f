/*
 * Implements a zero-sized form item that paints nothing and exists only to react to traversal.
 * Each traverse call passes its direction code to every registered ValueHandler in the order they
 * were added. Then, if setFocusItem supplied both a host and an item, it asks the host to focus
 * that item. Returning false tells the form that the item keeps no focus of its own.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class BubbleItem extends CustomItem {

    private Vector handlers;
    private ScreenHost host;
    private Item focusItem;

    public BubbleItem() {
        super(null);
        handlers = new Vector();
    }

    public final int getMinContentWidth() {
        return 0;
    }

    public final int getMinContentHeight() {
        return 0;
    }

    public final int getPrefContentWidth(int height) {
        return 0;
    }

    public final int getPrefContentHeight(int width) {
        return 0;
    }

    public final void paint(Graphics g, int w, int h) {
    }

    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int visRect[]) {
        for (int i = 0; i < handlers.size(); i++) {
            ((ValueHandler) handlers.elementAt(i)).onValue(dir);
        }

        if (host != null && focusItem != null)
            host.focusItem(focusItem);
        return false;
    }

    /**
     * Adding a handler that is already registered does nothing, so each handler runs once per
     * traversal.
     */
    public final void addTraversable(ValueHandler handler) {
        if (handlers.indexOf(handler) < 0)
            handlers.addElement(handler);
    }

    public final void setFocusItem(ScreenHost host, Item item) {
        this.host = host;
        focusItem = item;
    }
}
