package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class BubbleItem extends CustomItem {

    private Vector items;
    private ScreenHost listener;
    private Item lastSelected;

    public BubbleItem() {
        super(null);
        items = new Vector();
    }

    public final int getMinContentWidth() {
        return 0;
    }

    public final int getMinContentHeight() {
        return 0;
    }

    public final int getPrefContentWidth(int i) {
        return 0;
    }

    public final int getPrefContentHeight(int i) {
        return 0;
    }

    public final void paint(Graphics graphics, int i, int j) {
    }

    public final boolean traverse(int i, int j, int k, int ai[]) {
        for (int i1 = 0; i1 < items.size(); i1++) {
            ValueHandler m;
            (m = (ValueHandler) items.elementAt(i1)).onValue(i);
        }

        if (listener != null && lastSelected != null)
            listener.focusItem(lastSelected);
        return false;
    }

    public final void addTraversable(ValueHandler m) {
        int i = items.indexOf(m);
        if (i < 0)
            items.addElement(m);
    }

    public final void setListener(ScreenHost host, Item item) {
        listener = host;
        lastSelected = item;
    }
}
