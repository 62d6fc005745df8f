/*
 * Parses a whole document with a hand-written scanner. src, pos and the line counter are shared
 * across the recursive read calls, which fill this element as the root and each child as a new
 * XmlElement. parse skips leading declarations and comments. read takes the tag name and
 * attributes, then collects text and children until the matching end tag, and unescape decodes
 * entities in both text and attribute values. A missing delimiter raises XmlParseException with
 * the document's last line.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A small XML parser: parse() reads a document into this element, its attributes, text and child elements.
 */
public final class XmlElement {
	public Vector children = new Vector();
	public String tag;
	public String name;
	public String text = "";
	public int line;
	private Hashtable attributes = new Hashtable();
	private String src;
	private int pos;
	private int row;
	private int counted;
	private static final String[] ENTITIES = {"amp", "lt", "gt", "quot", "apos"};

	public final void parse(String s) {
		src = s;
		// The line counter restarts with each parse. lineAt only moves forward, so positions must
		// be asked for in increasing order.
		counted = 0;
		row = 1;
		// Skips each <?...> or <!...> before the root, such as an XML declaration or a comment.
		for (pos = find("<", 0); src.charAt(pos + 1) == '?' || src.charAt(pos + 1) == '!'; pos = find("<", pos))
			skip();
		read(this);
		src = null;
	}

	public final String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public final String getAttribute(String key, String def) {
		String v = getAttribute(key);
		return v == null ? def : v;
	}

	public final int getIntAttribute(String key, int def) {
		String v = getAttribute(key);
		return v == null ? def : Integer.parseInt(v.trim());
	}

	public final int getChildCount() {
		return children.size();
	}

	private void read(XmlElement e) {
		// Records the line of the '<', then steps past it to the name.
		e.line = lineAt(pos++);
		e.tag = e.name = token();
		for (char c; (c = src.charAt(pos)) != '>'; ) {
			if (c <= ' ') pos++;
			else if (c == '/') {
				pos = find(">", pos) + 1;
				return;
			} else {
				String key = token();
				pos = find("=", pos) + 1;
				while (src.charAt(pos) <= ' ') pos++;
				// The quote found after '=' also closes the value, so both quote kinds work, e.g.
				// a='x"y' keeps the double quote inside.
				int end = find(src.substring(pos, pos + 1), pos + 1);
				e.attributes.put(key, unescape(src.substring(pos + 1, end)));
				pos = end + 1;
			}
		}
		pos++;
		StringBuffer t = new StringBuffer();
		for (;;) {
			int lt = find("<", pos);
			t.append(src.substring(pos, lt));
			// The text up to each '<' is kept, then the next character decides the case: end tag,
			// CDATA, comment or declaration, child element, or a literal '<'.
			char c = src.charAt((pos = lt) + 1);
			if (c == '/') {
				pos = find(">", lt) + 1;
				// The end-tag name must match the open tag after trimming; otherwise parsing stops
				// at that end tag's line.
				if (!src.substring(lt + 2, pos - 1).trim().equals(e.tag))
					throw new XmlParseException(e.tag, lineAt(lt), "Wrong end tag " + src.substring(lt, pos));
				e.text = unescape(t.toString());
				return;
			} else if (src.startsWith("<![CDATA[", lt)) {
				pos = find("]]>", lt) + 3;
				// CDATA content goes through Util.escapeXml before joining the text, because the
				// whole text is unescaped only once, at the end tag.
				t.append(Util.escapeXml(src.substring(lt + 9, pos - 3)));
			} else if (c == '?' || c == '!')
				skip();
			else if (Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_') {
				XmlElement child = new XmlElement();
				read(child);
				e.children.addElement(child);
			} else {
				// A '<' not followed by a letter or '_' is kept as ordinary text.
				t.append('<');
				pos++;
			}
		}
	}

	private void skip() {
		// Comments end at "-->", declarations at "?>", and other <! forms at the first '>'.
		String end = src.startsWith("<!--", pos) ? "-->" : src.charAt(pos + 1) == '?' ? "?>" : ">";
		pos = find(end, pos) + end.length();
	}

	private String token() {
		int b = pos;
		while (" \t\r\n/>=".indexOf(src.charAt(pos)) < 0) pos++;
		return src.substring(b, pos);
	}

	private int find(String s, int from) {
		int i = src.indexOf(s, from);
		if (i < 0) throw new XmlParseException(null, lineAt(src.length()), "'" + s + "' expected");
		return i;
	}

	private int lineAt(int p) {
		// Newlines are counted on from the last position asked, so each character is scanned at
		// most once per parse.
		for (; counted < p; counted++)
			if (src.charAt(counted) == '\n') row++;
		return row;
	}

	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		// An '&' with no later ';' stops decoding, and the rest is copied as it is.
		for (int amp, semi; (amp = s.indexOf('&', i)) >= 0 && (semi = s.indexOf(';', amp)) > 0; i = semi + 1) {
			b.append(s.substring(i, amp));
			String n = s.substring(amp + 1, semi);
			int k = ENTITIES.length;
			while (--k >= 0 && !ENTITIES[k].equals(n));
			// The ENTITIES index picks the character, e.g. "lt" is index 1 and gives '<'. "#x41"
			// is read as hex and "#65" as decimal, and unknown names are kept as written.
			if (k >= 0) b.append("&<>\"'".charAt(k));
			else if (n.startsWith("#x")) b.append((char) Integer.parseInt(n.substring(2), 16));
			else if (n.startsWith("#")) b.append((char) Integer.parseInt(n.substring(1)));
			else b.append('&').append(n).append(';');
		}
		return b.append(s.substring(i)).toString();
	}
}
