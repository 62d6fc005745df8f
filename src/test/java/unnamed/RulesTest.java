/*
 * Checks the building blocks the jobs rest on: wire command escaping and parsing, the platform
 * check in ConnectionType, the XML reader, both chat log formats, phone number matching and the
 * skin with its loader. The first four tests call static parsers and constructors directly. The
 * last three first start the program through Support.start because they use the loaded contact
 * list or skin.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on: the wire's escaping, the chat log formats, number matching, the skin. */
public class RulesTest {

    @Test
    public void protocolCommandsEscapeAndParse() {
        // The characters <, >, backslash and newline are each written as a backslash with three
        // decimal digits, and parse turns them back into the original text.
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.MESSAGE, "a<b>\\c\n");
        assertEquals("<MS>a\\060b\\062\\092c\\010</MS>", cmd.toXml());
        ProtocolCommand back = ProtocolCommand.parse(cmd.toXml());
        assertEquals(ProtocolCommand.MESSAGE, back.type);
        assertEquals("a<b>\\c\n", back.getData());
        // Tags are matched to their types, e.g. presence gives PRESENCE.
        assertEquals(ProtocolCommand.PRESENCE, ProtocolCommand.parse("<presence>1</presence>").type);

        ProtocolCommand unknown = ProtocolCommand.parse("<ZZ>data</ZZ>");
        // A well-formed element with an unknown tag gets NO_TAG and keeps its whole text for
        // toXml; text without any tag gets UNKNOWN_TAG.
        assertEquals(ProtocolCommand.NO_TAG, unknown.type);
        assertEquals("<ZZ>data</ZZ>", unknown.toXml());
        assertEquals(ProtocolCommand.UNKNOWN_TAG, ProtocolCommand.parse("no tag").type);
        // A backslash not followed by three digits is kept as it stands.
        assertEquals("a\\1", ProtocolCommand.parse("<MS>a\\1</MS>").getData());
        try {
            // An unknown type number is refused by the constructor.
            new ProtocolCommand(99, "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deviceTypeIsOtherWithoutPlatformProperty() throws Exception {
        String platform = System.clearProperty("microedition.platform");
        try {
            // A loader with no parent loads ConnectionType afresh from target/classes, so its
            // static state is built again while the platform property is absent.
            ClassLoader fresh = new java.net.URLClassLoader(new java.net.URL[] {new java.io.File("target/classes").toURI().toURL()}, null);
            assertEquals(0, Class.forName("unnamed.ConnectionType", true, fresh).getMethod("getType").invoke(null));
        } finally {
            // The property is restored only if it was set before.
            if (platform != null) {
                System.setProperty("microedition.platform", platform);
            }
        }
    }

    @Test
    public void xmlElementReadsNestingAttributesAndEntities() {
        XmlElement root = new XmlElement();
        root.parse("<?xml version=\"1.0\"?>\n<skin w=\"12\" name='a &amp; b'>\n <icon id=\"x\"/>\n <t>1 &lt; 2</t>\n</skin>");
        assertEquals("skin", root.tag);
        assertEquals(12, root.getIntAttribute("w", 0));
        // A missing attribute yields the given default; entities are decoded both in attribute
        // values and in text.
        assertEquals(7, root.getIntAttribute("h", 7));
        assertEquals("a & b", root.getAttribute("name"));
        assertEquals(2, root.getChildCount());
        XmlElement icon = (XmlElement) root.children.elementAt(0);
        assertEquals("x", icon.getAttribute("id"));
        assertEquals(3, icon.line);
        assertEquals("1 < 2", ((XmlElement) root.children.elementAt(1)).text);
        try {
            // A closing tag that doesn't match the open element throws.
            new XmlElement().parse("<a><b></a>");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void chatLogParserReadsBothFormatsAndSkipsBadBubbles() {
        Vector v = ChatLogParser.parse("<?xml version=\"1.0\"?>\n<bubblelist><bubble><time>5</time><type>in_sms</type>"
                + "<text>hi</text><state>notconfirmed</state></bubble>"
                + "<bubble><type>sideways</type></bubble>"
                + "<bubble><type>out</type><attachment><name>p.jpg</name><URL>http://h/p.jpg</URL></attachment></bubble>"
                + "</bubblelist>");
        // A bubble with an unknown type is kept as a "- error -" bubble, so all three remain.
        assertEquals(3, v.size());
        ChatBubble sms = (ChatBubble) v.elementAt(0);
        // in_sms maps to the '}' bubble type, and notconfirmed leaves the bubble unconfirmed.
        assertEquals('}', sms.type);
        assertFalse(sms.confirmed);
        assertEquals("- error -", ((ChatBubble) v.elementAt(1)).join(""));
        assertEquals("p.jpg", ((Attachment) ((ChatBubble) v.elementAt(2)).children.elementAt(0)).name);

        // A root other than bubblelist, or a bubblelist with a child other than bubble, gives
        // null.
        assertNull(ChatLogParser.parse("<?xml version=\"1.0\"?>\n<other/>"));
        assertNull(ChatLogParser.parse("<?xml version=\"1.0\"?>\n<bubblelist><note/></bubblelist>"));

        // In the line format the first character is the type and the rest the text; consecutive
        // lines of the same type join into one bubble, so four lines give three bubbles.
        v = ChatLogParser.parse("<one\n<two\n>three\n+info\n");
        assertEquals(3, v.size());
        assertEquals("one\ntwo", ((ChatBubble) v.elementAt(0)).join("\n"));
        assertEquals('+', ((ChatBubble) v.elementAt(2)).type);
    }

    @Test
    public void contactNumbersMatchOnTheirTail() throws Exception {
        Support.start();
        ContactListView list = JobsTest.contacts();
        ContactInfo eve = list.getContact("0701234567", "Eve");
        // A number stored in national form matches the international form with the same tail, and
        // the contact then takes the international number.
        assertSame(eve, list.findPotentialMatch("+46701234567"));
        assertEquals("+46701234567", eve.phoneNo);
        list.getContact("+4511223344", "Dan");
        // A differing country code or an unknown tail gives no match; an exact number matches
        // itself.
        assertNull(list.findPotentialMatch("+4611223344"));
        assertNull(list.findPotentialMatch("5550009"));
        assertSame(list.getContact("222", null), list.findPotentialMatch("222"));
    }

    @Test
    public void skinDefinesWhatTheScreensDraw() throws Exception {
        Support.start();
        SkinManager skin = SkinManager.getInstance();
        String[] frames = {"TabStatus", "TabStatusB", "CtxText", "CtxDetail", "BubbleIn", "BubbleOut", "BubbleInfo"};
        for (int i = 0; i < frames.length; i++) {
            // Every frame and icon the screens draw must be present in the loaded skin.
            assertNotNull(frames[i], skin.getTextPainter(frames[i]));
        }
        assertNotNull(skin.getBorderPainter("CtxSel"));
        assertNotNull(skin.getFillPainter("Background"));
        assertNotNull(skin.getScrollBar("ScrollBar"));
        String[] icons = {"TabSelected", "Logo", "Sel_Offline", "Online", "IsTyping", "WebJoined", "Happy"};
        for (int i = 0; i < icons.length; i++) {
            assertNotNull(icons[i], skin.getImage(icons[i]));
        }
        assertNotNull(skin.emoticons.get(":-)"));
        Vector lines = new Vector();
        // CR LF counts as one line break, so the text lays out in 2 lines at width 150.
        skin.skin.layoutTextWithImages("BubbleIn", 150, "Hi\r\nthere", lines, new Vector());
        assertEquals(2, lines.size());
    }

    @Test
    public void skinPackageIsReadWholeWithItsFontsAndShaders() throws Exception {
        Support.start();
        java.io.InputStream png = RulesTest.class.getResourceAsStream("/icons/ihappy.png");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int b; (b = png.read()) >= 0; ) {
            bytes.write(b);
        }
        byte[] image = bytes.toByteArray();
        bytes.reset();
        // The def file is built by hand with DataOutputStream: a short, an int, two chars and two
        // bytes.
        java.io.DataOutputStream def = new java.io.DataOutputStream(bytes);
        def.writeShort(2);
        def.writeInt(0);
        def.writeChars("ab");
        def.write(new byte[] {3, 4});
        byte[] font = bytes.toByteArray();
        String xml = "<skin><Shader name=\"Red\" workmode=\"colorize\" special=\"colorize\"><ColorLevel red=\"255\" green=\"0\" blue=\"0\"/></Shader>"
                + "<TextPainter name=\"Big\" workmode=\"systemfont\" FontSize=\"large\"/>"
                + "<TextPainter name=\"Bmp\" workmode=\"bitmapfont\" src=\"f.png\" def=\"f.def\"><ShadersChain><ApplyShader name=\"Red\"/></ShadersChain></TextPainter>"
                + "<Icon name=\"I\" src=\"f.png\"><ShadersChain><ApplyShader name=\"Red\"/></ShadersChain></Icon></skin>";
        bytes.reset();
        String[] names = {"f.png", "f.def", "s.xml"};
        byte[][] data = {image, font, xml.getBytes("UTF-8")};
        for (int i = 0; i < names.length; i++) {
            // Each package entry is a one-byte name length, the name, a four-byte big-endian
            // length and the data.
            def.writeByte(names[i].length());
            def.writeBytes(names[i]);
            def.writeInt(data[i].length);
            def.write(data[i]);
        }
        SkinLoader loader = new SkinLoader();
        // a stream that delivers the package a few bytes a read
        loader.loadSkin(new java.io.ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                // At most three bytes per read, so the loader must keep reading until each entry
                // is complete.
                return super.read(b, off, Math.min(len, 3));
            }
        });
        // The bitmap font built from the def measures "ab" as 7 pixels, and the system font keeps
        // its large size.
        assertEquals(7, ((SkinElement) loader.textFonts.get("Bmp")).getParams().stringWidth("ab"));
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, ((javax.microedition.lcdui.Font) JobsTest.field(loader.textFonts.get("Big"), "font")).getSize());
        javax.microedition.lcdui.Image plain = javax.microedition.lcdui.Image.createImage(image, 0, image.length), red = (javax.microedition.lcdui.Image) loader.images.get("I");
        int[] before = new int[plain.getWidth() * plain.getHeight()], after = new int[before.length];
        plain.getRGB(before, 0, plain.getWidth(), 0, 0, plain.getWidth(), plain.getHeight());
        red.getRGB(after, 0, red.getWidth(), 0, 0, red.getWidth(), red.getHeight());
        for (int i = 0; i < before.length; i++) {
            // Every opaque pixel that isn't black must come out pure opaque red after the colorize
            // shader.
            if ((before[i] & 0xFF000000) == 0xFF000000 && (before[i] & 0xFFFFFF) != 0) {
                assertEquals(0xFFFF0000, after[i]);
            }
        }
    }
}
