package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ChatSession extends ChatEventListener, PointerListener {
    public boolean handleKey(int keyCode);

    public int getTabCount();

    public String getName();

    public void setInput(String text);

    public boolean handleEvent(int type, int x, int y, int[] data);

    public void onAction(int action, int value);

    public void onMessage(ClipGraphics graphics, Rectangle bounds);

    public void setTabs(TabView tabs);

    public void showDisplay(Displayable displayable, boolean show);

    public void refreshView();

    public void clear();
}
