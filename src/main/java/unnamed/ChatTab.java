/*
 * Keeps one conversation as a list of ChatBubbles, turns them into Rows (one per wrapped text line
 * or attachment) with content offsets, and paints the visible rows inside skinned boxes with a
 * scroll bar. add merges a line into the last bubble, relayout rebuilds all rows when the bubbles
 * or the width change, and updateScroll keeps the scroll offset within the content and picks the
 * visible attachment. The static skin, gap and corner are shared by every tab and are set by
 * applySkin before layout or painting. State changes lock the tab, then call changed outside the
 * lock to refresh commands and repaint through the TabView given to setTabs.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A chat tab: one conversation, its bubbles laid out in rows and painted with the skin. A line of the last
 * bubble's type within a minute joins that bubble; '/' lines are only shown, not kept in the contact's history.
 */
public final class ChatTab implements ChatSession {
    /** One laid out line of a bubble: a text line with its emoticons, or an attachment. */
    public static final class Row {
        /**
         * y is the row's offset in the content and h its height. top and bottom are its bubble's
         * box bounds, the same for each row of one bubble.
         */
        ChatBubble bubble;
        String text;
        Vector runs;
        public Attachment file;
        int y, h, top, bottom;
    }

    /**
     * Indexed by kind >> 1: kinds 0 and 1 use BubbleIn, 2 and 3 use BubbleOut, and 4 uses
     * BubbleInfo.
     */
    private static final String[] FONTS = {"BubbleIn", "BubbleOut", "BubbleInfo"};
    private static Skin skin;
    /**
     * gap is the space above each bubble; corner is the width of bubble image "d", used as box
     * margin and scroll bar width.
     */
    private static int gap, corner;
    public ContactInfo contact;
    public String sentText;
    public boolean skipSentText;
    public Row attachment;
    private ChatView view;
    private TabView tabs;
    private String title;
    private ConnectionStatus state = new ConnectionStatus();
    /**
     * top is the scroll offset, contentH the laid-out height and pointerY the last pointer y used
     * for drags.
     */
    private int flags, w, h, top, contentH, pointerY;
    /**
     * While true, each relayout scrolls to the bottom.
     */
    private boolean follow = true;
    private Vector bubbles = new Vector(), rows = new Vector();
    private DimensionCache bar = new DimensionCache(this);

    public ChatTab(ChatView view, String name, Timer timer) {
        this.view = view;
        title = name;
    }

    public static void applySkin(Skin s, int width) {
        skin = s;
        // Screens wider than 176 pixels get a gap of 4, others 2.
        gap = width > 176 ? 4 : 2;
        corner = BubbleImageProvider.getImage("d").getWidth();
    }

    public final boolean isBoundTo(ContactInfo person) {
        return contact == person || contact != null && contact.phoneNo.equals(person.phoneNo);
    }

    public final void bindContact(ContactInfo person) {
        contact = person;
        if (person.history != null) {
            showHistory(person);
        }
    }

    public final boolean isConnected() {
        return state.connectedClient;
    }

    public final boolean hasSession() {
        return state.connectedServer;
    }

    public final void setChatState(int s) {
        state.setStatus(s);
        repaintAll();
    }

    public final void setStatus(int flag, boolean on) {
        // E.g. flags 1 with setStatus(4, true) gives 5, and setStatus(1, false) then gives 4;
        // clearing a flag also relays out the rows.
        flags = on ? flags | flag : flags & ~flag;
        if (!on) {
            updateLayout();
        }
        repaintAll();
    }

    public final void onEmptySend() {
        // The help text is added only when it is not already the last bubble.
        if (bubbles.isEmpty() || ((ChatBubble) bubbles.lastElement()).type != '/') {
            addText('/', UiTexts.getText("HelpText"));
        }
    }

    public final ChatBubble addText(char type, String text) {
        return add(type, text, null);
    }

    public final ChatBubble addAttachment(char type, Attachment file) {
        return add(type, null, file);
    }

    private ChatBubble add(char type, String text, Attachment file) {
        ChatBubble b;
        synchronized (this) {
            b = bubbles.isEmpty() ? null : (ChatBubble) bubbles.lastElement();
            if (b == null || b.type != type || b.ageMillis() > 60000L) {
                bubbles.addElement(b = new ChatBubble(type, text));
                if (contact != null && type != '/') {
                    contact.appendMessage(b);
                }
            } else if (text != null) {
                b.addText(text);
            }
            // The file is attached to whichever bubble was chosen, even when text is null.
            if (file != null) {
                b.addChild(file);
            }
            relayout();
        }
        changed();
        return b;
    }

    public final void showHistory(ContactInfo person) {
        synchronized (this) {
            Vector v = new Vector();
            // The tab's bubbles become a new vector holding the history's elements.
            for (int i = 0; i < person.history.size(); i++) {
                v.addElement(person.history.elementAt(i));
            }
            bubbles = v;
            relayout();
        }
        changed();
    }

    public final void setFollow(boolean follow) {
        synchronized (this) {
            this.follow = follow;
            updateScroll();
        }
        changed();
    }

    public final void setAttachmentIndex(int index) {
        synchronized (this) {
            attachment = null;
            for (int i = 0; i < rows.size(); i++) {
                Row r = (Row) rows.elementAt(i);
                // index counts attachment rows from 0. It keeps falling past the match, so no
                // later row matches.
                if (r.file != null && index-- == 0) {
                    attachment = r;
                }
            }
        }
        changed();
    }

    public final void fillDimensions(int[] d) {
        // The scroll bar column is corner wide at the right edge, as tall as the view; d[1] is
        // left untouched.
        d[0] = w - corner;
        d[2] = corner;
        d[3] = h;
    }

    public final void fillAreas(float[] a, int length) {
        // The thumb is proportional to h over contentH and at least corner long. E.g. length 100,
        // h 100, contentH 400, top 150 gives a length of 25 and an offset of 75 × 150 / 300 =
        // 37.5.
        a[1] = Math.max(corner, (float) length * h / contentH);
        a[0] = (length - a[1]) * top / (contentH - h);
    }

    private static int kind(char type) {
        // '>' (server in) is 0, '}' (SMS in) is 1, '<' (sent) is 2, '{' (SMS sent) is 3, and any
        // other type, such as '+' or '/', is 4.
        return type == '>' ? 0 : type == '}' ? 1 : type == '<' ? 2 : type == '{' ? 3 : 4;
    }

    private static Image thumb(Attachment f) {
        // The thumbnail is decoded once and kept in f.image. A failed decode is logged and null is
        // returned, so no thumbnail height is reserved.
        if (f.image == null && f.thumbBytes != null) {
            try {
                f.image = Image.createImage(f.thumbBytes, 0, f.thumbBytes.length);
            } catch (Exception e) {
                Util.log("ChatTab thumbnail", e);
            }
        }
        return f.image;
    }

    /**
     * The row starts at the current contentH, which then grows by the row's height.
     */
    private void addRow(ChatBubble b, String text, Vector runs, Attachment file, int h) {
        Row r = new Row();
        r.bubble = b;
        r.text = text;
        r.runs = runs;
        r.file = file;
        r.y = contentH;
        r.h = h;
        rows.addElement(r);
        contentH += h;
    }

    private void relayout() {
        rows.removeAllElements();
        contentH = 0;
        // Until setSize gives a width, no rows are laid out.
        for (int i = 0; w > 0 && i < bubbles.size(); i++) {
            ChatBubble b = (ChatBubble) bubbles.elementAt(i);
            // t is the bubble box's top after its gap, and W the width left of the scroll bar
            // column.
            int k = kind(b.type), n = rows.size(), t = contentH += gap, W = w - corner;
            DrawParams p = skin.getDrawParams(FONTS[k >> 1]);
            int lh = p.getHeight() + p.getLineGap();
            Vector lines = new Vector(), runs = new Vector();
            synchronized (skin) {
                // Wrap width is W minus a W/6 indent (except for kind 4) minus both corners, e.g.
                // w 240 and corner 8 gives 232 − 38 − 16 = 178. The layout locks the skin, which
                // all tabs share.
                skin.layoutTextWithImages(FONTS[k >> 1], W - (k == 4 ? 0 : W / 6) - 2 * corner, b.join("\n"), lines, runs);
            }
            // Half the corner pads above the text and the rest below, e.g. corner 9 gives 4 above
            // and 5 below.
            contentH += corner >> 1;
            for (int j = 0; j < lines.size(); j++) {
                Vector v = (Vector) runs.elementAt(j);
                int rh = lh;
                for (int m = 0; v != null && m < v.size(); m++) {
                    // A line is as tall as the font's line height or its tallest inline image,
                    // whichever is greater.
                    rh = Math.max(rh, ((TextWrapper.ImageSpan) v.elementAt(m)).image.getHeight());
                }
                addRow(b, (String) lines.elementAt(j), v, null, rh);
            }
            for (int j = 0; j < b.children.size(); j++) {
                Attachment f = (Attachment) b.children.elementAt(j);
                Image im = thumb(f);
                // An attachment row holds one text line for its name plus its thumbnail, if any.
                addRow(b, null, null, f, lh + (im == null ? 0 : im.getHeight()));
            }
            contentH += corner - (corner >> 1);
            // The rows of this bubble get the bubble's box bounds.
            for (int j = n; j < rows.size(); j++) {
                Row r = (Row) rows.elementAt(j);
                r.top = t;
                r.bottom = contentH;
            }
        }
        updateScroll();
    }

    private void updateScroll() {
        // max is 0 when everything fits. follow snaps to the bottom, and a top past the end is
        // pulled back.
        int max = Math.max(0, contentH - h);
        if (follow || top > max) {
            top = max;
        }
        // A negative top can only come from scrolling up past 0.
        if (top < 0) {
            top = 0;
        }
        attachment = null;
        for (int i = 0; i < rows.size(); i++) {
            Row r = (Row) rows.elementAt(i);
            // The last attachment row whose top lies inside the view becomes the selection.
            if (r.file != null && r.y >= top && r.y < top + h) {
                attachment = r;
            }
        }
        bar.clearAreas();
    }

    private void scroll(int d) {
        synchronized (this) {
            top += d;
            // follow turns back on once the view reaches the bottom again; scrolling up turns it
            // off.
            follow = top >= contentH - h;
            updateScroll();
        }
        changed();
    }

    private void changed() {
        view.updateTabCommands();
        if (tabs != null) {
            tabs.repaintTab(this);
        }
    }

    private void repaintAll() {
        if (tabs != null) {
            tabs.requestRepaint(0);
        }
    }

    private static Image img(char id) {
        return BubbleImageProvider.getImage(String.valueOf(id));
    }

    private static void tile(ClipGraphics g, Image im, int t, int x, int y, int w, int h) {
        // The clip is narrowed to the target rectangle so the last tiles are cut off, and it is
        // restored afterwards.
        Rectangle clip = g.getClip();
        g.clipTo(new Rectangle(x, y, w, h));
        int iw = im.getWidth(), ih = im.getHeight();
        for (int j = y; j < y + h; j += ih) {
            for (int i = x; i < x + w; i += iw) {
                g.drawImageRegion(im, 0, 0, iw, ih, t, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.clipTo(clip);
    }

    private static void box(ClipGraphics g, int x, int y, int w, int h, int k) {
        // The images are chosen by letter offset: for k 2, the fill is 'b', the corner 'f' and the
        // edge 'k'.
        Image cn = img((char) ('d' + k)), ed = img((char) ('i' + k));
        tile(g, img((char) ('a' + (k >> 1))), Sprite.TRANS_NONE, x + corner, y + corner, w - 2 * corner, h - 2 * corner);
        // One corner image makes all four corners by mirroring and rotation, and one edge image
        // makes all four sides.
        tile(g, cn, Sprite.TRANS_NONE, x, y, corner, corner);
        tile(g, cn, Sprite.TRANS_MIRROR, x + w - corner, y, corner, corner);
        tile(g, cn, Sprite.TRANS_MIRROR_ROT180, x, y + h - corner, corner, corner);
        tile(g, cn, Sprite.TRANS_ROT180, x + w - corner, y + h - corner, corner, corner);
        tile(g, ed, Sprite.TRANS_NONE, x + corner, y, w - 2 * corner, corner);
        tile(g, ed, Sprite.TRANS_MIRROR_ROT180, x + corner, y + h - corner, w - 2 * corner, corner);
        tile(g, ed, Sprite.TRANS_ROT270, x, y + corner, corner, h - 2 * corner);
        tile(g, ed, Sprite.TRANS_ROT90, x + w - corner, y + corner, corner, h - 2 * corner);
    }

    public final synchronized void paintClient(ClipGraphics g, Rectangle r) {
        g.setColor(0xffffff);
        g.fillRect(r.x, r.y, r.width, r.height);
        ChatBubble last = null;
        int y0 = r.y - top;
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            // Rows are skipped only when their whole bubble box is outside the clip, so a partly
            // visible bubble still draws its box.
            if (y0 + row.bottom < r.y || y0 + row.top > r.y + r.height) {
                continue;
            }
            // Kinds 2 and 3 are shifted right by the indent, kinds 0 and 1 stay left, and kind 4
            // spans the full width.
            int k = kind(row.bubble.type), W = w - corner, in = k == 4 ? 0 : W / 6, x = r.x + ((k >> 1) == 1 ? in : 0), y = y0 + row.y;
            String font = FONTS[k >> 1];
            // The box, and the 'p' marker for an unconfirmed bubble, are drawn once, at the
            // bubble's first drawn row; the marker sits just left of the box.
            if (row.bubble != last) {
                last = row.bubble;
                box(g, x, y0 + row.top, W - in, row.bottom - row.top, k);
                if (!last.confirmed) {
                    g.drawImage(img('p'), x - 1, y0 + row.top, Graphics.TOP | Graphics.RIGHT);
                }
            }
            Rectangle t = new Rectangle(x + corner, y, W - in - 2 * corner, row.h);
            if (row.file == null) {
                int p = 0, tx = t.x;
                // Text is drawn in segments around each image span: the text before the span, then
                // the image at its x, then the next segment after the image's width. The tail is
                // drawn last.
                for (int j = 0; row.runs != null && j < row.runs.size(); j++) {
                    TextWrapper.ImageSpan s = (TextWrapper.ImageSpan) row.runs.elementAt(j);
                    skin.drawElement(g, new Rectangle(tx, y, t.width, row.h), row.text.substring(p, s.index), font, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(s.image, t.x + s.x, y, Graphics.TOP | Graphics.LEFT);
                    p = s.index + s.length;
                    tx = t.x + s.x + s.image.getWidth();
                }
                skin.drawElement(g, new Rectangle(tx, y, t.width, row.h), row.text.substring(p), font, Graphics.TOP | Graphics.LEFT);
            } else {
                Image im = thumb(row.file);
                int ih = im == null ? 0 : im.getHeight(), p = row.file.progress;
                if (im != null) {
                    g.drawImage(im, t.x, y, Graphics.TOP | Graphics.LEFT);
                }
                Rectangle lr = new Rectangle(t.x, y + ih, t.width, row.h - ih);
                // A progress bar replaces the name only between 1 and 99 percent.
                if (p > 0 && p < 100) {
                    skin.drawProgress(g, lr, p, "Progress");
                } else {
                    skin.drawElement(g, lr, row.file.name, font, Graphics.TOP | Graphics.LEFT);
                }
                if (attachment != null && attachment.file == row.file) {
                    skin.drawBorder(g, new Rectangle(t.x - 2, y, t.width + 4, row.h), "CtxSel");
                }
            }
        }
        // The scroll bar is drawn only when the content is taller than the view, so fillAreas
        // never divides by zero here.
        if (contentH > h) {
            int y = r.y + bar.getCachedDimension(1);
            g.setColor(Palette.ACCENT_1);
            g.fillRect(r.x + bar.getCachedDimension(0), y, bar.getCachedDimension(2), bar.getCachedDimension(3));
            tile(g, img('q'), Sprite.TRANS_NONE, r.x + bar.getDimension(0), y + (int) bar.getArea(0), corner, (int) bar.getArea(1));
        }
    }

    public final boolean hasStatus(int flag) {
        return (flags & flag) != 0;
    }

    public final int getStatusIcon() {
        return isConnected() ? 1 : 0;
    }

    public final String getName() {
        return title;
    }

    public final void setName(String name) {
        title = name;
        if (tabs != null) {
            tabs.repaintTab(this);
        }
    }

    public final boolean handleEvent(int type, int x, int y, int[] data) {
        if (type != Canvas.UP && type != Canvas.DOWN) {
            return false;
        }
        // Up and down keys scroll by a third of the view, e.g. h 180 gives 60.
        scroll(type == Canvas.UP ? -h / 3 : h / 3);
        return true;
    }

    public final synchronized void setSize(int w, int h) {
        // A width change relays out, because wrapping depends on the width; a height change only
        // rechecks the scroll.
        boolean wider = w != this.w;
        this.w = w;
        this.h = h;
        bar.clearCache();
        if (wider) {
            relayout();
        } else {
            updateScroll();
        }
    }

    public final void setTabs(TabView tabs) {
        this.tabs = tabs;
    }

    public final void setVisibleOn(Displayable d, boolean visible) {
    }

    public final void updateCommands() {
        view.updateTabCommands();
    }

    public final synchronized void updateLayout() {
        relayout();
    }

    public final void keyPressed(int keyCode) {
        // Key code -5 opens the selected attachment, if there is one.
        if (keyCode == -5 && attachment != null) {
            view.openSelected();
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void pointerPressed(int x, int y) {
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
        // Dragging scrolls by the distance moved; dragging upward scrolls toward later rows.
        scroll(pointerY - y);
        pointerY = y;
    }
}
