/*
 * Runs each main job of the program end to end through the shared SERC_IM instance: start-up and
 * registration, reading settings and texts, the contact list and its delete command, chat history,
 * the ringtone setting, menu screens, shutdown and the log dump. The static helpers serve other
 * test classes too. contacts waits for the list to load, field reads private state by reflection,
 * awaitTab and bubbles wait for asynchronous UI work, and choose walks a file browser. Tests
 * change shared state such as open tabs, the current screen and files, and several set it back
 * with awaitTabs or by making the main screen current again.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job, through SERC_IM as it joins the parts. */
public class JobsTest {
    static SERC_IM im;

    @BeforeClass
    public static void start() throws Exception {
        im = Support.start();
    }

    static ContactListView contacts() throws Exception {
        // Tab 0 is the contact list; it counts as loaded once it is ready and holds at least three
        // numbers.
        final ContactListView list = (ContactListView) Support.view().tabs.getTab(0);
        Support.await(new Support.Condition() {
            public boolean holds() {
                return list.ready && list.phoneOrder.size() >= 3;
            }
        });
        return list;
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only among fields declared by the object's own runtime class, not its
        // superclasses, and opens private ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ChatTab awaitTab(final String name) throws Exception {
        Support.await(new Support.Condition() {
            public boolean holds() {
                ChatSession s = Support.view().tabs.getSelectedTab();
                return s instanceof ChatTab && s.getName().equals(name);
            }
        });
        // The selected tab is read again after the wait and returned.
        return (ChatTab) Support.view().tabs.getSelectedTab();
    }

    @Test
    public void startShowsContactListTabAndRegisters() throws Exception {
        assertTrue(Support.view().tabs.getTab(0) instanceof ContactListView);
        assertEquals(Support.ME, Settings.getMyPhoneNumber());
        final Peer other = new Peer("+4670000020");
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                // The presence is sent again on each poll until the reply carries this phone's
                // number followed by a tab and 2.
                other.send(ProtocolCommand.PRESENCE, Support.ME);
                return other.expect(ProtocolCommand.PRESENCE).equals(Support.ME + "\t2");
            }
        });
        other.close();
    }

    @Test
    public void startReadsTheLastSettingAndTextWithoutANewline() throws Exception {
        String[] names = {"config.txt", "texts_en.txt"};
        for (int i = 0; i < names.length; i++) {
            // Each file in target/classes is rewritten trimmed, so its last line has no newline,
            // and the reload must still read that line.
            java.nio.file.Path file = new File("target/classes", names[i]).toPath();
            byte[] kept = java.nio.file.Files.readAllBytes(file);
            // ISO-8859-1 maps each byte to one char and back, so apart from the trimmed ends the
            // bytes stay as they were.
            String text = new String(kept, "ISO-8859-1").trim(), last = text.substring(text.lastIndexOf('\n') + 1);
            java.nio.file.Files.write(file, text.getBytes("ISO-8859-1"));
            try {
                ConfigStore.loadConfig(im);
                UiTexts.loadTexts(im, "en");
                // The last line is split at its first tab into key and value, e.g. "a\tb c" gives
                // key a and value "b c"; config keys are checked through ConfigStore, text keys
                // through UiTexts.
                String key = last.substring(0, last.indexOf('\t'));
                assertEquals(last.substring(key.length() + 1), i == 0 ? ConfigStore.getValue(key) : UiTexts.getText(key));
            } finally {
                // The original bytes are restored and reloaded even when an assertion fails, so
                // later tests read the files unchanged.
                java.nio.file.Files.write(file, kept);
                ConfigStore.loadConfig(im);
                UiTexts.loadTexts(im, "en");
            }
        }
    }

    @Test
    public void contactListSortsSelectsDeletesAndDials() throws Exception {
        final ContactListView list = contacts();
        Support.await(new Support.Condition() {
            public boolean holds() {
                // The list shows one row more than it has numbers; a contact's row is its
                // phoneOrder index plus one, so row 1 is "222".
                return ((Slider) list).getItemCount() == list.phoneOrder.size() + 1;
            }
        });
        assertEquals("222", list.phoneOrder.elementAt(0));
        assertEquals("333", list.phoneOrder.elementAt(2));
        // Contacts are ordered with 222 first and 333 third, and 333 is marked blocked.
        assertTrue(((ContactInfo) list.contactsByNumber.get("333")).blocked);

        ((Slider) list).select(1);
        // a window lower than the selected row still shows that row first
        ((Slider) list).paint(new ClipGraphics(javax.microedition.lcdui.Image.createImage(176, 8).getGraphics()), new Rectangle(0, 0, 176, 8));
        assertEquals(1, list.painter.firstVisible);
        list.selectContact();
        assertSame(list.contactsByNumber.get("222"), awaitTab("Bert").contact);

        // An unknown number opens a tab named after it and also adds it as a contact.
        im.handleCommand(104, "5550001", null);
        assertEquals("5550001", awaitTab("5550001").contact.phoneNo);
        assertTrue(list.contactsByNumber.containsKey("5550001"));

        im.askForRecipient();
        DialTextBox dial = (DialTextBox) Support.shown(DialTextBox.class);
        // Pressing dial in the recipient box must make another screen current.
        dial.commandAction((Command) field(dial, "dialCommand"), dial);
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !(Support.current() instanceof DialTextBox);
            }
        });

        int before = list.phoneOrder.size();
        ((Slider) list).select(before);
        list.deleteContact();
        assertEquals(before - 1, list.phoneOrder.size());
    }

    @Test
    public void deleteIsOfferedOnTheContactsTabOnly() throws Exception {
        ContactListView list = contacts();
        Command delete = (Command) field(list, "deleteCommand");
        // getCommands is a non-public method of the emulator's Displayable, called by reflection
        // to see which commands a screen holds.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Support.view().setCurrentTab(0);
        Support.awaitTabs();
        ((Slider) list).select(1);
        // With the contact list tab current and a contact row selected, the delete command must be
        // on the main screen; once a chat tab is selected it must be gone.
        list.updateDeleteCommand();
        Support.awaitEnded(ContactListTask.class);
        assertTrue(((Vector) commands.invoke(Support.view().getMainDisplayable(), new Object[0])).contains(delete));
        im.handleCommand(104, "5550003", null);
        awaitTab("5550003");
        list.updateDeleteCommand();
        assertFalse(((Vector) commands.invoke(Support.view().getMainDisplayable(), new Object[0])).contains(delete));

        // Close tab while the emulator's soft-key menu, a List, is the current screen
        while (Support.view().tabs.getTabCount() > 1) {
            // Command 136 is sent for tab 1 until only the contact list tab is left.
            im.handleCommand(136, null, (ChatTab) Support.view().tabs.getTab(1));
        }
        ((Slider) list).select(list.phoneOrder.indexOf("222") + 1);
        list.selectContact();
        ChatTab tab = awaitTab("Bert");
        Support.awaitEnded(ContactListTask.class);
        javax.microedition.lcdui.List menu = new javax.microedition.lcdui.List("Menu", javax.microedition.lcdui.List.IMPLICIT);
        javax.microedition.lcdui.Display.getDisplay(im).setCurrent(menu);
        Support.shown(javax.microedition.lcdui.List.class);
        // Closing the chat tab while the List is current must put delete back on the main screen
        // and not on the List.
        im.handleCommand(136, null, tab);
        assertFalse(((Vector) commands.invoke(menu, new Object[0])).contains(delete));
        assertTrue(((Vector) commands.invoke(Support.view().getMainDisplayable(), new Object[0])).contains(delete));
        // The main screen is made current again so later tests start from it.
        javax.microedition.lcdui.Display.getDisplay(im).setCurrent(Support.view().getMainDisplayable());
        Support.awaitTabs();
    }

    @Test
    public void historyIsShownInBothFormats() throws Exception {
        ContactListView list = contacts();
        // The logs of 222 and 111 are opened with 0 and 1 as second argument; each tab must show
        // two bubbles.
        list.openChatLog(list.getContact("222", null), 0);
        Vector bubbles = bubbles(awaitTab("Bert"), 2);
        assertEquals("Hi & welcome", ((ChatBubble) bubbles.elementAt(1)).join(""));
        assertEquals('>', ((ChatBubble) bubbles.elementAt(1)).type);

        list.openChatLog(list.getContact("111", null), 1);
        bubbles = bubbles(awaitTab("Anna"), 2);
        assertEquals("Hi there\nHow are you", ((ChatBubble) bubbles.elementAt(1)).join("\n"));
        // After being read, 111.txt must be written back starting with an XML declaration.
        Support.await(new Support.Condition() {
            public boolean holds() {
                return Util.readFile("111.txt").startsWith("<?xml");
            }
        });
    }

    /** The tab's bubbles once it shows count of them and the contact list task that shows a chat log has ended. */
    static Vector bubbles(final ChatTab tab, final int count) throws Exception {
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                return ((Vector) field(tab, "bubbles")).size() == count;
            }
        });
        Support.awaitEnded(ContactListTask.class);
        return (Vector) field(tab, "bubbles");
    }

    @Test
    public void settingsKeepTheRingtoneAcrossARestart() throws Exception {
        // An empty ring.wav is enough for the file browser to list it.
        new File(Support.FS, "c:/other/ring.wav").createNewFile();
        im.handleCommand(130, null, null);
        final ConfigDialog dialog = (ConfigDialog) Support.shown(ConfigDialog.class);
        // The browse command is given the dialog's first item.
        dialog.commandAction((Command) field(dialog, "browseCommand"), dialog.get(0));
        final BrowserUi browser = (BrowserUi) Support.shown(BrowserUi.class);
        choose(browser, "c:/");
        choose(browser, "other/");
        choose(browser, "ring.wav");
        assertSame(dialog, Support.shown(ConfigDialog.class));
        Field settings = Settings.class.getDeclaredField("settings");
        settings.setAccessible(true);
        // Nulling the static settings makes the next getter read them again, as after a restart,
        // so the chosen name and folder must already have been stored.
        settings.set(null, null);
        assertEquals("ring.wav", Settings.getRingSignal());
        assertEquals("file:///c:/other/", Settings.getRingSignalPath());

        final Object audio = field(im, "audioPlayer"), before = field(audio, "player");
        Peer b = new Peer("+4670000021");
        b.send(ProtocolCommand.MESSAGE, Support.ME + "\tRing");
        // An incoming message must replace the audio player with a new one and start it.
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                Player player = (Player) field(audio, "player");
                return player != before && player.getState() == Player.STARTED;
            }
        });
        b.close();
    }

    static void choose(final BrowserUi browser, final String name) throws Exception {
        Support.await(new Support.Condition() {
            public boolean holds() {
                // Entries match by exact text, folders with their trailing slash as in "other/";
                // the list may fill in later, so the match is retried.
                for (int i = 0; i < browser.size(); i++) {
                    if (browser.getString(i).equals(name)) {
                        browser.setSelectedIndex(i, true);
                        return true;
                    }
                }
                return false;
            }
        });
        // The select command is given only after an entry has been selected.
        browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, browser);
    }

    @Test
    public void menuCommandsShowTheirScreensAndToggle() throws Exception {
        // Commands 113 and 114 show forms titled Help and About, 112 returns to the tab canvas,
        // and 129 toggles between a form and the tab canvas.
        im.handleCommand(113, null, null);
        assertEquals("Help", ((MessageForm) Support.shown(MessageForm.class)).getTitle());
        im.handleCommand(112, null, null);
        Support.shown(TabCanvas.class);
        im.handleCommand(114, null, null);
        assertEquals("About", ((MessageForm) Support.shown(MessageForm.class)).getTitle());
        im.handleCommand(112, null, null);
        Support.shown(TabCanvas.class);
        im.handleCommand(129, null, null);
        Support.shown(Form.class);
        im.handleCommand(129, null, null);
        Support.shown(TabCanvas.class);
        im.handleCommand(128, null, null);

        im.handleCommand(104, "5550002", null);
        awaitTab("5550002").addText('<', "bye");
        // destroyApp(true) is called by reflection and must write the open chat's log and the
        // contact list to their files.
        java.lang.reflect.Method destroy = im.getClass().getDeclaredMethod("destroyApp", new Class[] {boolean.class});
        destroy.setAccessible(true);
        destroy.invoke(im, new Object[] {Boolean.TRUE});
        assertTrue(Util.readFile("5550002.txt").indexOf("<text>bye</text>") > 0);
        assertTrue(Util.readFile("Contacts.txt").indexOf("5550002\t") >= 0);
        Support.reconnect();
    }

    @Test
    public void keySequenceDumpsTheLog() throws Exception {
        final File log = new File(Support.FS, "c:/other/_log.txt");
        log.delete();
        // The keys go to the view only while the tab canvas is the main screen; command 129
        // switches back to it.
        if (!(Support.view().getMainDisplayable() instanceof TabCanvas)) {
            im.handleCommand(129, null, null);
        }
        int[] keys = {42, 55, 56, 57, 35};
        for (int i = 0; i < keys.length; i++) {
            Support.view().keyPressed(keys[i]);
        }
        Support.await(new Support.Condition() {
            public boolean holds() {
                // The dump counts as done once c:/other/_log.txt has content.
                return log.length() > 0;
            }
        });
    }
}
