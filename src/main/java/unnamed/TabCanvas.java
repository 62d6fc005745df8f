/*
 * Full-screen canvas that hands all key, pointer and size events to a TabView and paints it inside
 * optional white margins. The constructor registers the canvas as the view's listener, so view
 * changes come back as repaint requests. Selection and activity changes are passed on to
 * nextListener when one is set. keyHandler, when set, sees each key press before the view does.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabCanvas extends Canvas implements ViewListener {
    
    public TabView controller;
    
    public int leftMargin = 0;
    public int rightMargin = 0;
    public int topMargin = 0;
    public int bottomMargin = 0;
    
    public TabCanvas(TabView controller) {
        ImageLoader.preload("not_connected");
        this.controller = controller;
        
        // Gives the view its size before any paint and registers this canvas for the view's change
        // callbacks.
        controller.setSize(getWidth(), getHeight());
        controller.listener = this;
        keyHandler = null;
        nextListener = null;

        // Connection type 1 gets a 3-pixel border on every side; otherwise the margins stay 0 and
        // the view fills the canvas.
        if (ConnectionType.getType() == 1) {
            leftMargin = 3;
            rightMargin = 3;
            topMargin = 3;
            bottomMargin = 3;
        }
    }
    
    /**
     * Optional hooks, cleared in the constructor; both are null-checked before each use.
     */
    public ChatEventListener keyHandler;
    public ViewListener nextListener;
    
    public final void keyPressed(int keyCode) {
        if (keyHandler != null) {
            keyHandler.keyPressed(keyCode);
        }

        controller.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        controller.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        controller.keyReleased(keyCode);
    }

    public final void showNotify() {
        // The size is sent again each time the canvas is shown, so the view lays out against the
        // current dimensions.
        controller.setSize(getWidth(), getHeight());
    }

    public final void hideNotify() {
    }

    public final void pointerPressed(int x, int y) {
        controller.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        controller.pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        controller.pointerDragged(x, y);
    }
    
    public final void sizeChanged(int w, int h) {
        controller.setSize(w, h);
    }    
    
    public final void paint(Graphics graphics) {
        int w = getWidth(); 
        int h = getHeight();
        try {
            ClipGraphics g = new ClipGraphics(graphics);
            // The view's area is the canvas minus the margins: a 240 by 320 canvas with 3-pixel
            // margins gives the rectangle (3, 3, 234, 314).
            Rectangle rect = new Rectangle(leftMargin, topMargin, 
                            w - leftMargin - rightMargin, 
                            h - topMargin - bottomMargin);
            
            // Paints the four margin strips white; with zero margins these fills cover nothing.
            g.setColor(0xffffff);
            g.fillRect(0, 0, leftMargin, h);
            g.fillRect(0, 0, w, topMargin);
            g.fillRect(w - rightMargin, 0, rightMargin, h);    
            g.fillRect(0, h - bottomMargin, w, bottomMargin);
            
            controller.paint(g, rect);
            if (SERC_IM.webJoined) {
                // Draws on the raw Graphics, not the clip wrapper, and widens the clip first so
                // the indicator at the top-right corner is drawn whatever clip the view left.
                graphics.setClip(0, 0, 1000, 1000);
                Image i = SkinManager.getInstance().getImage("WebJoined");
                graphics.drawImage(i, 
                        SkinManager.getInstance().getScreenWidth() - i.getWidth(),
                        0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception exc) {
            // Errors are logged instead of propagating out of paint.
            Util.log("Error in TabCtrlCanvas::paint", exc);
        }
    }
        
    public final void itemChanged(ChatSession item) {
        repaint();
    }
    
    public final void boundsChanged(int x, int y, int width, int height) {
        // Repaints only the changed region rather than the whole canvas.
        repaint(x, y, width, height);
    }
    
    public final void selectionChanged(ChatSession item) {
        if (nextListener != null) {
            nextListener.selectionChanged(item);
        }        
    }    
    
    public final void onActiveChanged(boolean state) {
        if (nextListener != null) {
            nextListener.onActiveChanged(state);
        }        
    }      
    

}
