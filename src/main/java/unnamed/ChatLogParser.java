/*
 * Turns a stored chat log into a Vector of ChatBubble objects, using the XML reader when the data
 * starts with "<?xml" and a line-based reader otherwise. The XML form needs a bubblelist root
 * whose children are all bubble elements, each holding time, type, text, attachment and state
 * elements. A bad bubble is replaced by an error bubble, but a wrong root or a non-bubble child
 * discards the whole log, and parse then returns null. In the text form each line's first
 * character is the bubble type, and consecutive lines of the same type merge into one bubble.
 */
package unnamed;

import java.util.Vector;

public final class ChatLogParser {
    /**
     * Returns null only from the XML path after a structural error; the text path returns a Vector
     * that may be empty. A null argument throws NullPointerException from startsWith.
     */
    public static Vector parse(String data) {
        if (data.startsWith("<?xml")) {
            return parseXml(data);
        } else {
            return parseText(data);
        }
    }

    private static Vector parseXml(String data) {
        Util.log("BEGIN: Parsing XML chat log");
        // Stays null when parsing fails, so callers get null and never a partial list.
        Vector bubbles = null;
        try {
            XmlElement bubblelist = new XmlElement();
            bubblelist.parse(data);
            if (!bubblelist.name.equals("bubblelist")) {
                throw new XmlParseException("root", bubblelist.line,
                        "Missing bubblelist node - found " + bubblelist);
            }
            bubbles = parseBubbles(bubblelist);
        } catch (Exception ex) {
            Util.log("Error parsing chat log", ex);

            Util.log("   chatlog:" + data);
        }
        Util.log("END: Parsing XML chat log");
        return bubbles;
    }

    private static Vector parseBubbles(XmlElement bubblelist) {
        Vector bubbles = new Vector();
        Vector children = bubblelist.children;
        for (int i = 0; i < children.size(); i++) {
            XmlElement e = (XmlElement) children.elementAt(i);
            // One wrong child aborts the whole list, unlike errors inside a bubble, which
            // parseBubble absorbs.
            if (!e.name.equals("bubble")) {
                throw new XmlParseException("bubblelist", e.line,
                        "Node bubble expected - found " + e);
            }
            bubbles.addElement(parseBubble(e));
        }
        return bubbles;
    }

    private static ChatBubble parseBubble(XmlElement bubble) {
        ChatBubble cb = new ChatBubble();
        try {
            // Each bubble read from the log is marked complete before its fields are filled.
            cb.markComplete();
            Vector children = bubble.children;
            for (int i = 0; i < children.size(); i++) {
                XmlElement e = (XmlElement) children.elementAt(i);
                if (e.name.equals("time")) {
                    // A non-numeric time throws NumberFormatException, which is caught below and
                    // turns this bubble into an error bubble.
                    cb.timestamp = Long.parseLong(textValue(e));
                } else if (e.name.equals("type")) {
                    cb.type = parseType(e);
                } else if (e.name.equals("text")) {
                    cb.addText(textValue(e));
                } else if (e.name.equals("attachment")) {
                    cb.addChild(parseAttachment(e));
                } else if (e.name.equals("state")) {
                    // The state element's content is never read; its presence alone marks the
                    // bubble unconfirmed.
                    cb.confirmed = false;
                } else {
                    throw new XmlParseException("bubble", bubble.line,
                            "Node time, type, text or attachment expected - found " + e);
                }
            }
            // parseType never returns ' ', so a type of ' ' is rejected as a missing type element.
            if (cb.type == ' ') {
                throw new XmlParseException("bubble", bubble.line,
                        "Node type missing in " + bubble);
            }
            cb.resetLastModified();
        } catch (Exception ex) {
            Util.log("Error parsing bubble, ignoring it" + bubble, ex);
            // The replacement is an info bubble ('+'), so the list still holds one entry per
            // bubble element.
            cb = new ChatBubble('+', "- error -");
        }
        return cb;
    }

    private static String textValue(XmlElement tag) {
        // Any child element makes the value invalid, so mixed content such as <text>a<b/></text>
        // throws.
        if (tag.getChildCount() > 0) {
            throw new XmlParseException("text", tag.line,
                    "Text value expected - found " + tag);
        }
        return tag.text;
    }

    /**
     * Maps the keyword to a one-character code: in '>', out '<', info '+', in_sms '}', out_sms
     * '{'; any other text throws.
     */
    private static char parseType(XmlElement tag) {
        char type;
        String text = textValue(tag);
        if (text.equals("in")) {
            type = '>';
        } else if (text.equals("out")) {
            type = '<';
        } else if (text.equals("info")) {
            type = '+';
        } else if (text.equals("in_sms")) {
            type = '}';
        } else if (text.equals("out_sms")) {
            type = '{';
        } else {
            throw new XmlParseException("type", tag.line,
                    "Node type's value is not in, out or info - found "
                    + tag);
        }
        return type;
    }

    private static Attachment parseAttachment(XmlElement tag) {
        String name = null;
        String uri = null;
        byte[] thumb = null;
        Vector children = tag.children;
        for (int i = 0; i < children.size(); i++) {
            XmlElement e = (XmlElement) children.elementAt(i);
            if (e.name.equals("name")) {
                name = textValue(e);
            } else if (e.name.equals("URL")) {
                uri = textValue(e);
            } else if (e.name.equals("thumb")) {
                // A thumb that fails to decode is skipped and leaves the attachment without
                // thumbnail bytes; thumb text is read without the no-children check.
                try {
                    thumb = Base64.decode(e.text);
                } catch (Exception ex) {
                    // ignore
                }
            } else {
                throw new XmlParseException("attachment", tag.line,
                        "Node name or URL expected - found " + e);
            }
        }
        // Both name and URL are required; if an element repeats, the later value overwrites the
        // earlier one.
        if (name == null || uri == null) {
            throw new XmlParseException("attachment", tag.line,
                    "Node name or URL missing in " + tag);
        }
        Attachment a = new Attachment(name, uri);
        if (thumb != null) {
            a.thumbBytes = thumb;
        }
        return a;
    }

    private static Vector parseText(String data) {
        Util.log("BEGIN: Parsing text chat log");
        Vector bubbles = new Vector();
        Vector lines = Util.split(data, '\n');
        char type;
        String line;
        for (int i = 0; i < lines.size(); i++) {
            line = (String) lines.elementAt(i);
            // Lines shorter than two characters are skipped; ">hi" adds the text "hi" with type
            // '>'.
            if (line.length() > 1) {
                type = line.charAt(0);
                appendLine(bubbles, type, line.substring(1));
            }
        }
        Util.log("END: Parsing text chat log");
        return bubbles;
    }

    /**
     * Starts a new bubble when the list is empty or the type differs from the last bubble's type.
     * A last bubble of type '@' takes in a line of any type through update.
     */
    private static void appendLine(Vector bubbles, char type, String line) {
        ChatBubble last = null;
        if (!bubbles.isEmpty()) {
            last = (ChatBubble) bubbles.lastElement();
        }
        if (last == null || (last.type != type && last.type != '@')) {
            last = new ChatBubble(type, line);
            bubbles.addElement(last);
        } else {
            last.update(type, line);
        }
        // Runs for the new bubble and for the updated one alike.
        last.resetLastModified();
    }
}
