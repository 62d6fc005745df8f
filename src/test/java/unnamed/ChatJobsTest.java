package unnamed;

import static org.junit.Assert.*;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs between two phones, through SERC_IM and the server stand-in on loopback. */
public class ChatJobsTest {
    /**
     * One app instance is started once for the class and shared by every test, and tabs and saved
     * files outlive each test, so each test talks to its own phone number.
     */
    static SERC_IM im;
    static final String B = "+4670000002";

    @BeforeClass
    public static void start() throws Exception {
        im = Support.start();
    }

    /**
     * Waits until the tab's last bubble has the given type, then returns the last bubble. The
     * vector is read again after the wait, so a bubble that arrives in between is the one
     * returned.
     */
    static ChatBubble last(ChatTab tab, final char type) throws Exception {
        // The anonymous class below can only use final locals, so the parameter is copied.
        final ChatTab t = tab;
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                Vector v = (Vector) JobsTest.field(t, "bubbles");
                return !v.isEmpty() && ((ChatBubble) v.lastElement()).type == type;
            }
        });
        Vector v = (Vector) JobsTest.field(t, "bubbles");
        return (ChatBubble) v.lastElement();
    }

    @Test
    public void chatBetweenTwoPhones() throws Exception {
        Peer b = new Peer(B);
        // The tab is awaited as "Bob", not by number, so B must already be a contact of that name.
        im.handleCommand(104, B, null);
        final ChatTab tab = JobsTest.awaitTab("Bob");
        // The data names the recipient, but the peer receives this phone's own number in its
        // place, followed by the text.
        im.handleCommand(106, B + "\tHi B", tab);
        assertEquals(Support.ME + "\tHi B", b.expect(ProtocolCommand.CONNECT));
        // The tab connects only once the peer accepts, so the wait comes before anything else is
        // sent.
        b.send(ProtocolCommand.ACCEPT, Support.ME);
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.isConnected();
            }
        });

        im.handleCommand(102, "How are you", tab);
        assertEquals(Support.ME + "\tHow are you", b.expect(ProtocolCommand.MESSAGE));
        // The pending confirmation is keyed on the hash of recipient, tab and text. It leaves the
        // schedule either when confirmed or when timed out, so the bubble's confirmed flag is what
        // tells the two apart.
        final int hash = TimerScheduler.hashString(B + "\tHow are you");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !TimerScheduler.getInstance().isScheduled(hash);
            }
        });
        assertTrue(last(tab, '<').confirmed);

        // The peer's typing notice sets status 4 on the tab. The message that follows must clear
        // it.
        b.send(ProtocolCommand.ISTYPING, Support.ME + "\t1");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.hasStatus(4);
            }
        });
        b.send(ProtocolCommand.MESSAGE, Support.ME + "\tFine");
        assertEquals("Fine", last(tab, '>').join(""));
        assertFalse(tab.hasStatus(4));

        // The outgoing notice carries only "1"; the peer receives it prefixed with this phone's
        // number.
        im.handleCommand(110, "1", tab);
        assertEquals(Support.ME + "\t1", b.expect(ProtocolCommand.ISTYPING));

        // The tab stays open after the peer disconnects; only closing it removes it and saves the
        // chat.
        b.send(ProtocolCommand.DISCONNECT, Support.ME);
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !tab.isConnected();
            }
        });
        im.handleCommand(136, null, tab);
        assertTrue(Support.view().tabs.indexOfTab(tab) < 0);
        // The chat is saved to a file named after the number plus ".txt". Both texts must appear
        // past position 0, because the file begins with other content.
        String saved = Util.readFile(B + ".txt");
        assertTrue(saved.indexOf("How are you") > 0 && saved.indexOf("Fine") > 0);
        b.close();
    }

    @Test
    public void tabsStayBoundToTheTabShown() throws Exception {
        // A fresh TabView, so the listener hears only what these three tabs cause.
        TabView tabs = new TabView();
        final Vector told = new Vector();
        tabs.listener = new ViewListener() {
            public void itemChanged(ChatSession item) {
                told.addElement(item);
            }

            public void boundsChanged(int x, int y, int width, int height) {
            }

            public void selectionChanged(ChatSession item) {
                told.addElement(item);
            }

            public void onActiveChanged(boolean active) {
            }
        };
        ChatTab a = new ChatTab(Support.view(), "A", null), b = new ChatTab(Support.view(), "B", null), c = new ChatTab(Support.view(), "C", null);
        tabs.addTab(a);
        tabs.addTab(b);
        tabs.addTab(c);
        tabs.keyPressed(-1);
        tabs.setSelectedIndex(2);
        // Notices from adding and selecting are dropped, so only the removals are checked.
        told.removeAllElements();
        // Removing a tab that is not selected keeps the selection and sends no notice naming the
        // removed tab.
        tabs.removeTab(b);
        assertSame(c, tabs.getSelectedTab());
        assertFalse(told.contains(b));
        tabs.removeTab(a);
        tabs.removeTab(c);
        // With every tab removed, nothing is selected.
        assertNull(tabs.getSelectedTab());
    }

    @Test
    public void incomingConnectOpensTheChatAndAccepts() throws Exception {
        Peer c = new Peer("+4670000003");
        // An incoming connect is accepted without any user step. It opens a tab named by the bare
        // number, since no contact holds it.
        c.send(ProtocolCommand.CONNECT, Support.ME + "\tHello from C");
        assertEquals(Support.ME, c.expect(ProtocolCommand.ACCEPT));
        final ChatTab tab = JobsTest.awaitTab("+4670000003");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.isConnected();
            }
        });
        // The text sent with the connect shows as the first incoming bubble.
        assertEquals("Hello from C", last(tab, '>').join(""));
        c.close();
    }

    @Test
    public void numberNotOnlineIsReportedAndInvitedBySms() throws Exception {
        im.handleCommand(104, "+4679999999", null);
        ChatTab tab = JobsTest.awaitTab("+4679999999");
        // typed after the help text that the field shows before the first message, which goes once typing is seen
        final javax.microedition.lcdui.TextField input = (javax.microedition.lcdui.TextField) JobsTest.field(Support.view(), "inputField");
        input.setString(input.getString() + "Are you there");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return input.getString().equals("Are you there");
            }
        });
        // The command's displayable argument is null here; the view must not need it.
        Support.view().commandAction((javax.microedition.lcdui.Command) JobsTest.field(Support.view(), "cmdConnect"), null);
        // The invitation bubble joins its lines with "\n": the typed text comes first and "#" plus
        // this phone's id comes last.
        String sms = last(tab, '{').join("\n");
        assertTrue(sms.startsWith("Are you there\n") && sms.endsWith("#" + SpreadHandler.getInstance().getMyId()));
        Vector v = (Vector) JobsTest.field(tab, "bubbles");
        // The not-online notice is the bubble just before the invitation.
        assertEquals("+4679999999 is not online", ((ChatBubble) v.elementAt(v.size() - 2)).join(""));
        assertFalse(tab.isConnected());
    }

    @Test
    public void presenceSetsTheContactsStatus() throws Exception {
        Peer d = new Peer("+4670000004");
        // The contact exists before the request, so its number is among those whose presence is
        // asked for.
        final ContactInfo contact = JobsTest.contacts().getContact("+4670000004", "Dora");
        im.requestPresence(JobsTest.contacts().getPhoneNumbers());
        Support.await(new Support.Condition() {
            public boolean holds() {
                return contact.status == 2;
            }
        });
        d.close();
    }

    @Test
    public void goOfflineEndsTheChatsAndConnectGoesOnlineAgain() throws Exception {
        Peer e = new Peer("+4670000005");
        im.handleCommand(104, "+4670000005", null);
        final ChatTab tab = JobsTest.awaitTab("+4670000005");
        im.handleCommand(106, "+4670000005\tHi E", tab);
        e.expect(ProtocolCommand.CONNECT);
        e.send(ProtocolCommand.ACCEPT, Support.ME);
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.isConnected();
            }
        });
        // Going offline takes effect at once, and the peer is told with this phone's number.
        im.handleCommand(127, null, null);
        assertFalse(im.isConnected());
        assertEquals(Support.ME, e.expect(ProtocolCommand.DISCONNECT));
        // The tab and command checks hold only after the socket reader thread has ended.
        Support.awaitEnded(SocketReader.class);
        assertFalse(tab.hasSession() || tab.isConnected());
        Vector commands = (Vector) JobsTest.field(Support.view(), "commands");
        assertTrue(commands.contains(JobsTest.field(Support.view(), "cmdConnect")));
        assertFalse(commands.contains(JobsTest.field(Support.view(), "cmdSend")));

        // The session id is read before reconnecting; the new registration is then awaited against
        // it.
        String session = Settings.getSessionId();
        // Sending from an offline tab goes online first, so the app is connected as soon as the
        // call returns.
        im.handleCommand(106, "+4670000005\tBack again", tab);
        assertTrue(im.isConnected());
        assertEquals(Support.ME + "\tBack again", e.expect(ProtocolCommand.CONNECT));
        Support.awaitRegistered(session);
        e.close();
    }

    @Test
    public void incomingChatShowsTheSavedConversation() throws Exception {
        // A saved conversation in the XML format, present before the peer's first message arrives.
        Support.write("+4670000008.txt", "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n<bubble>\n\t<time>1000</time>\n"
                + "\t<type>out</type>\n\t<text>Old question</text>\n</bubble>\n");
        Peer f = new Peer("+4670000008");
        f.send(ProtocolCommand.MESSAGE, Support.ME + "\tNew answer");
        ChatTab tab = JobsTest.awaitTab("+4670000008");
        // The saved bubble is shown first and the new message after it.
        Vector bubbles = JobsTest.bubbles(tab, 2);
        assertEquals("Old question", ((ChatBubble) bubbles.elementAt(0)).join(""));
        assertEquals("New answer", ((ChatBubble) bubbles.elementAt(1)).join(""));
        im.handleCommand(136, null, tab);
        String saved = Util.readFile("+4670000008.txt");
        // Saving after a load must not write the loaded history a second time.
        assertEquals(saved.indexOf("Old question"), saved.lastIndexOf("Old question"));
        assertEquals(saved.indexOf("New answer"), saved.lastIndexOf("New answer"));
        assertTrue(saved.indexOf("New answer") > saved.indexOf("Old question"));
        // The first bubble of the closed tab is kept, so the reopened tab can be seen to show
        // bubbles read anew from the file.
        final Object read = bubbles.elementAt(0);
        f.send(ProtocolCommand.MESSAGE, Support.ME + "\tSecond answer");
        final ChatTab again = JobsTest.awaitTab("+4670000008");
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                Vector v = (Vector) JobsTest.field(again, "bubbles");
                return v.size() > 0 && v.elementAt(0) != read;
            }
        });
        bubbles = (Vector) JobsTest.field(again, "bubbles");
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < bubbles.size(); i++) {
            shown.append(((ChatBubble) bubbles.elementAt(i)).join(" ")).append('|');
        }
        assertEquals("Old question|New answer|Second answer|", shown.toString());
        // What the reopened tab shows and the contact's history must have the same size.
        assertEquals(bubbles.size(), again.contact.history.size());
        f.close();
    }

    @Test
    public void savedConversationKeepsMarkupCharacters() throws Exception {
        im.handleCommand(104, "+4670000009", null);
        ChatTab tab = JobsTest.awaitTab("+4670000009");
        // Two outgoing texts in a row form one bubble, joined by "\n". "&lt;" is typed text and
        // must come back as typed, not as "<".
        tab.addText('<', "a<b & c");
        tab.addText('<', "x > y");
        tab.addText('>', "&lt; as typed");
        tab.contact.saveConversation();
        tab.contact.loadHistory();
        assertEquals(2, tab.contact.history.size());
        assertEquals("a<b & c\nx > y", ((ChatBubble) tab.contact.history.elementAt(0)).join("\n"));
        assertEquals("&lt; as typed", ((ChatBubble) tab.contact.history.elementAt(1)).join("\n"));
    }

    @Test
    public void malformedServerLineIsSkippedAndTheNextOneHandled() throws Exception {
        Peer e = new Peer("+4670000006");
        // The second field is "many" where a number is expected. The reader must drop that line
        // and still handle the next one.
        e.send(ProtocolCommand.SPREAD, Support.ME + "\t1\tmany\t2");
        e.send(ProtocolCommand.MESSAGE, Support.ME + "\tStill there?");
        assertEquals("Still there?", last(JobsTest.awaitTab("+4670000006"), '>').join(""));
        e.close();
    }

    @Test
    public void unconfirmedMessageIsMarked() throws Exception {
        im.handleCommand(104, "+4670000007", null);
        ChatTab tab = JobsTest.awaitTab("+4670000007");
        im.handleCommand(102, "Anyone there?", tab);
        // A sent bubble counts as confirmed until its pending confirmation times out.
        ChatBubble bubble = (ChatBubble) ((Vector) JobsTest.field(tab, "bubbles")).elementAt(0);
        assertTrue(bubble.confirmed);
        Support.timeOut(Support.scheduled(TimerScheduler.hashString("+4670000007\tAnyone there?"), null));
        assertFalse(bubble.confirmed);
    }

    @Test
    public void confirmationTimesOutAfterItsDelay() throws Exception {
        // One-element arrays let the anonymous listener hand values back.
        final int[] timedOut = {0};
        final String[] seen = {null};
        MessageHandler listener = new MessageHandler() {
            public void onConfirmed(int id, String name) {
                seen[0] = name;
            }

            public void onTimedOut(int id) {
                timedOut[0] = id;
            }
        };
        // A delay of 50 is short enough to time out during the wait, and a timeout removes the
        // entry.
        TimerScheduler.getInstance().scheduleTimed(listener, 11, "a", 50, true);
        Support.await(new Support.Condition() {
            public boolean holds() {
                return timedOut[0] == 11;
            }
        });
        assertFalse(TimerScheduler.getInstance().isScheduled(11));
        // A long delay makes sure the confirm comes first. onConfirmed runs within confirm(),
        // since the name is checked right after it.
        TimerScheduler.getInstance().scheduleTimed(listener, 12, "b", 30000, true);
        TimerScheduler.getInstance().confirm(12);
        assertEquals("b", seen[0]);
    }

    @Test
    public void connectionStatesFollowServerAndClient() {
        // The server and client flags follow the status set. A status outside the known ones
        // throws IllegalArgumentException.
        ConnectionStatus s = new ConnectionStatus();
        s.setStatus(16);
        assertTrue(s.connectedServer && !s.connectedClient);
        s.setStatus(20);
        assertTrue(s.connectedClient);
        s.setStatus(21);
        assertTrue(s.connectedServer && !s.connectedClient);
        s.setStatus(22);
        assertFalse(s.connectedServer);
        try {
            s.setStatus(5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
