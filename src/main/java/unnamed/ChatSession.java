/*
 * Declares what each tab held by the chat tab view must provide: status flags and icon, a settable
 * name, raw event handling, sizing and clipped painting, and command and layout refresh hooks.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ChatSession extends ChatEventListener, PointerListener {
    public boolean hasStatus(int flag);

    public int getStatusIcon();

    public String getName();

    public void setName(String name);

    public boolean handleEvent(int type, int x, int y, int[] data);

    public void setSize(int width, int height);

    public void paintClient(ClipGraphics graphics, Rectangle bounds);

    public void setTabs(TabView tabs);

    public void setVisibleOn(Displayable displayable, boolean visible);

    public void updateCommands();

    public void updateLayout();
}
