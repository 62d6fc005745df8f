/*
 * Models one chat bubble: a type character, a timestamp, a list of text fragments and a list of
 * attachments, with flags for completeness and confirmation. The mutators add text, attachments or
 * '@' timestamp updates, and they stamp the last-modified time that ageMillis measures from.
 * toString writes the bubble as an XML-like block, escaping each fragment and appending each
 * attachment's own string form.
 */
package unnamed;

import java.util.Vector;

public final class ChatBubble {
    public char type;
    public long timestamp;
    private Vector texts;
    public Vector children;
    private long lastModified;
    public boolean complete;
    public boolean confirmed;

    private ChatBubble(long l, char c, String s) {
        this.confirmed = true;
        complete = false;
        timestamp = l;
        texts = new Vector();
        children = new Vector();
        type = c;
        if (s != null) {
            if (c != '@') {
                texts.addElement(s);
                lastModified = System.currentTimeMillis();
            } else {
                timestamp = Long.parseLong(s.substring(1));
            }
        }
    }

    public ChatBubble(char c, String s) {
        this(System.currentTimeMillis(), c, s);
    }

    public ChatBubble(char c) {
        this(c, null);
    }

    /**
     * Gives timestamp 0 and a blank type, which toString turns into an empty string.
     */
    public ChatBubble() {
        this(0L, ' ', null);
    }

    public final void markComplete() {
        complete = true;
    }

    public final void addText(String s) {
        texts.addElement(s);
        lastModified = System.currentTimeMillis();
    }

    /**
     * An '@' update only replaces the timestamp and leaves the type and texts unchanged. Any other
     * character becomes the new type and adds the string as text.
     */
    public final void update(char c, String s) {
        if (c != '@') {
            type = c;
            texts.addElement(s);
        } else {
            timestamp = Long.parseLong(s.substring(1));
        }
        lastModified = System.currentTimeMillis();
    }

    public final void addChild(Attachment a) {
        children.addElement(a);
        lastModified = System.currentTimeMillis();
    }

    public final void resetLastModified() {
        lastModified = 0L;
    }

    /**
     * The separator is added only once the result is non-empty, so ["a", "b"] joined with ", "
     * gives "a, b", but ["", "b"] gives just "b".
     */
    public final String join(String s) {
        int i;
        String s1 = "";
        for (i = 0; i < texts.size(); i++)
            s1 = new StringBuffer()
                    .append(s1)
                    .append(s1.length() > 0 ? s : "")
                    .append(((String)texts.elementAt(i)))
                    .toString();

        return s1;
    }

    /**
     * Only the five known type characters produce output. Any other type, or a bubble with neither
     * text nor attachments, yields an empty string.
     */
    public final String toString() {
        String s = null;
        switch (type) {
        case '+':
            s = "info";
            break;

        case '<':
            s = "out";
            break;

        case '>':
            s = "in";
            break;

        case '{':
            s = "out_sms";
            break;

        case '}':
            s = "in_sms";
            break;

        default:
            return "";
        }
        if (texts.isEmpty() && children.isEmpty())
            return "";
        StringBuffer sb = new StringBuffer(128);
        sb.append("<bubble>\n");
        sb.append("\t");
        sb.append("<time>");
        sb.append(timestamp);
        sb.append("</time>");
        sb.append("\n");
        sb.append("\t");
        sb.append("<type>");
        sb.append(s);
        sb.append("</type>");
        sb.append("\n");
        sb.append("\t");
        sb.append("<text>");
        // All fragments go into one <text> element, with closing and reopening tags between them,
        // so two fragments give <text>a</text> then <text>b</text>. A bubble that has attachments
        // but no fragments still gets an empty <text></text>.
        for (int i = 0; i < texts.size(); i++)
            sb.append(i > 0 ? "</text>\n\t<text>" : "").append(Util.escapeXml((String) texts.elementAt(i)));
        sb.append("</text>");
        sb.append("\n");
        if (!confirmed) {
            sb.append("\t");
            sb.append("<state>");
            sb.append("notconfirmed");
            sb.append("</state>");
            sb.append("\n");
        }
        for (int i = 0; i < children.size(); i++)
            sb.append(children.elementAt(i));

        sb.append("</bubble>");
        sb.append("\n");
        return sb.toString();
    }

    private long elapsedSince(long l) {
        return l - lastModified;
    }

    /**
     * Returns milliseconds since the last change. If nothing has stamped lastModified, or
     * resetLastModified ran, the stamp is 0 and the result equals the current clock value.
     */
    public final long ageMillis() {
        return elapsedSince(System.currentTimeMillis());
    }
}
