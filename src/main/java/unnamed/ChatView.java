/*
 * Runs the main chat screen, a TabView of ChatSession tabs shown through one of two displayables.
 * One is a Form holding a TabControl item above a text input, plus an optional BubbleItem; the
 * other is a full-screen TabCanvas. switchDisplay chooses between them and which one the tab model
 * reports to. Every command is added to or removed from both displayables at once and mirrored in
 * a vector, so a rebuilt Form can take the commands over. Menu actions become numeric codes passed
 * to the ScreenHost controller with the input text and the selected ChatTab. A repeating timer
 * task polls the input field to send typing notices and strip the first-run help text, and an
 * optional one-shot task sends shortly after the field changes; most tab access is synchronized on
 * the TabView.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ChatView implements CommandListener, ViewListener, ChatEventListener,
        ItemStateListener, ValueHandler {
    /**
     * Form item that draws the tabs. refreshDisplay replaces it with a new instance, so read the
     * field each time instead of keeping a reference. It is null if createTabControl caught an
     * exception.
     */
    private TabControl tabControl;
    /**
     * Shared tab model; it is also the lock object for nearly all tab access in this class.
     */
    public TabView tabs;
    public ScreenHost controller;
    public boolean allowAttach;
    private Command cmdRefresh;
    private Command cmdToggle;
    private Command cmdClear;
    /**
     * When true, onTraverse rebuilds the Form view through refreshDisplay; commandAction flips it
     * for cmdNoMissingPaint.
     */
    private boolean noMissingPaint = true;
    private Command cmdNoMissingPaint;
    /**
     * Watches for the keys star, 7, 8, 9, pound in order; a full match sends controller code 999
     * from keyPressed.
     */
    private KeySequenceMatcher keySequence;
    /**
     * Height left for the tab item after the input field, margins and bubble item are subtracted;
     * set by calculateSizes.
     */
    public int contentHeight;
    /**
     * Height actually applied to the TabControl; calculateSizes copies contentHeight here only
     * when a tab other than 0 is selected.
     */
    public int tabHeight;
    public int bottomMargin = 9;
    private Command cmdConnect;
    private Command cmdDisconnect;
    /**
     * Input length seen on the previous poll; any difference from the current length counts as
     * typing.
     */
    private int lastInputLength = 0;
    /**
     * True from the first detected edit until 7000 ms pass with no further change.
     */
    private boolean typing = false;
    /**
     * Wall-clock time in ms of the last detected edit, compared against in updateTyping.
     */
    private long typeTimestamp = 0L;
    private ConnectionStatus activityTracker;
    private boolean offline = false;
    public String title;
    private Form mainForm;
    private Timer timer;
    private TimerTask refreshTask;
    /**
     * Pending one-shot send. While it is non-null no further send is scheduled, until it runs or
     * onValue cancels it.
     */
    private TimerTask autoSendTask;
    /**
     * Set while the input still holds the first-run help text that must be stripped on the first
     * edit.
     */
    public boolean needsHelpClear = false;
    public boolean shortcutsEnabled;
    public boolean mobileMode;
    private TabCanvas tabCanvas;
    /**
     * Either mainForm or tabCanvas. It is set to null at the start of a refreshDisplay rebuild and
     * becomes mainForm again when the rebuild completes.
     */
    private Displayable currentDisplay;
    /**
     * Commands currently added. refreshDisplay uses it to move them onto a new Form, and the
     * auto-send task uses it to check whether Send is present.
     */
    private Vector commands;
    private TextField inputField;
    public ChatSession contactsTab;
    private Command cmdExit;
    private Command cmdBlank;
    private Command cmdHelp;
    private Command cmdAbout;
    private Command cmdSettings;
    private Command cmdGoOffline;
    private Command cmdDeleteSettings;
    private Command cmdUpdateApp;
    private Command cmdCloseTab;
    private Command cmdMinimize;
    private Command cmdMyTest;
    private Command cmdOpen;
    private Command cmdSend;
    private Command cmdAttach;
    private Command cmdCamera;
    /**
     * Lets selectionChanged tell when the selection moves onto or off tab 0; it stays -1 until the
     * first such change.
     */
    private int lastTabIndex = -1;
    /**
     * Connection and attachment state from the last updateTabCommands call, compared against so
     * commands change only on a transition.
     */
    private boolean prevConnected;
    private boolean prevHasAttachment;
    /**
     * Starts true, so the first chat tab selected gets its whole command set applied.
     */
    private boolean prevNoChat = true;
    /**
     * Most recent chat tab seen by a typing poll. It lets the stop-typing notice reach that chat
     * while a non-chat tab is selected.
     */
    private ChatTab lastChat;
    public String lastUser;
    /**
     * Class objects cached lazily and compared with getClass(), so only exact ChatTab and
     * CommandWithListener instances match, never subclasses.
     */
    public static Class chatTabClass;
    public static Class commandWithListenerClass;

    /**
     * Replaces the typing poll task. The old task is cancelled first and the method is
     * synchronized, so only one poll task stays scheduled.
     */
    private synchronized void scheduleRefresh(long delay, long period) {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = new ChatViewRefreshTask(this);
        timer.schedule(refreshTask, delay, period);
    }

    /**
     * Builds both displayables, the tab item and the commands. The poll runs every 100 ms while
     * the help text still has to be cleared on the first edit, and every 500 ms otherwise.
     * Exceptions during setup are only logged, so fields assigned after the failing step stay
     * null.
     */
    public ChatView(ScreenHost controller, boolean allowAttach, ChatSession contactsTab, PopUp popUp, Timer timer) {
        commands = new Vector();
        keySequence = new KeySequenceMatcher(this, new int[]{Canvas.KEY_STAR, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND});
        tabControl = null;
        lastInputLength = 0;
        typing = false;
        typeTimestamp = 0L;
        needsHelpClear = false;
        lastChat = null;
        this.controller = controller;
        this.allowAttach = allowAttach;
        // Without a caller-supplied Timer a new one is created; the poll and auto-send tasks both
        // run on it.
        if (timer == null) {
            timer = new Timer();
        }
        this.timer = timer;
        activityTracker = new ConnectionStatus();
        mobileMode = ConnectionType.isMobileMode();
        try {
            tabs = new TabView();
            inputField = new TextField("", "", 400, TextField.INITIAL_CAPS_SENTENCE);
            // First-run case: the input is pre-filled with the localized help text.
            if (Settings.isFirstSend(false)) {
                inputField.setString(UiTexts.getText("HelpText"));
                if (!ConnectionType.keepsHelpText()) {
                    scheduleRefresh(100L, 100L);
                    // Storing the help text's length keeps the prefill from counting as typing.
                    // The first real edit changes the size, and updateTyping then strips the text.
                    lastInputLength = inputField.size();
                    needsHelpClear = true;
                } else {
                    scheduleRefresh(500L, 500L);
                }
            } else {
                scheduleRefresh(500L, 500L);
            }
            tabControl = null;
            tabCanvas = new TabCanvas(tabs);
            tabCanvas.nextListener = this;
            tabCanvas.keyHandler = this;
            mainForm = new Form((String) null) {
                public final void sizeChanged(int width, int height) {
                }
            };
            // Initial item height is the canvas height minus 1 minus the tab bar height.
            // calculateSizes runs next and needs mainForm, inputField and tabControl to exist
            // already.
            tabControl = createTabControl(tabs, getWidth(),
                    tabCanvas.getHeight() - 1 - tabs.getTabBarHeight());
            calculateSizes();
            this.contactsTab = contactsTab;
            if (contactsTab != null) {
                tabs.addTab(contactsTab);
            }
            tabs.setPopUp(popUp);
            // Order matters: refreshDisplay expects the tab item at index 0, replaces it with
            // set(0, ...) and puts a new one before the input with insert(0, ...).
            mainForm.append(tabControl);
            mainForm.append(inputField);
            BubbleItem bubbleCtrlCustomItem = null;
            if (ConnectionType.hasBubbleItem()) {
                bubbleCtrlCustomItem = new BubbleItem();
                bubbleCtrlCustomItem.addTraversable(tabs);
                bubbleCtrlCustomItem.setFocusItem(controller, inputField);
                mainForm.append(bubbleCtrlCustomItem);
            }
            SkinManager.getInstance().addListener(tabs);
            Displayable[] displays = new Displayable[]{mainForm, tabCanvas};
            tabs.setDisplayables(displays);
            // The canvas is the initial display; switchDisplay moves to the Form.
            currentDisplay = tabCanvas;
            createCommands();
            cmdRefresh = cmdToggle = cmdNoMissingPaint = cmdClear = null;
            cmdRefresh = new Command("Refresh", Command.SCREEN, 14);
            cmdToggle = new Command("Toggle", Command.SCREEN, 14);
            cmdNoMissingPaint = new Command("NoMissingPaint", Command.SCREEN, 15);
            // Refresh and Toggle send controller codes 128 and 129 from commandAction.
            addCommand(cmdRefresh);
            addCommand(cmdToggle);
            cmdClear = null;
            // Clear deletes the character before the caret. selectionChanged adds it when the
            // selection leaves tab 0 and removes it on tab 0.
            if (ConnectionType.hasClearCommand()) {
                cmdClear = new Command(UiTexts.getText("Clear"), Command.EXIT, 1);
            }
            // Auto-send: field edits schedule a send in itemStateChanged, and the tab item's
            // onValue callback cancels a pending one.
            if (ConnectionType.isAutoSendEnabled() && !Util.isSdkPlatform()) {
                mainForm.setItemStateListener(this);
                if (bubbleCtrlCustomItem != null) {
                    bubbleCtrlCustomItem.addTraversable(this);
                }
                tabControl.valueHandler = this;
            }
        } catch (Exception e) {
            Util.log("Error ChatView ", e);
        }
        // Set outside the try block, so it holds even when setup failed.
        shortcutsEnabled = ConnectionType.areShortcutsEnabled();
    }

    /**
     * Creates every menu command with a localized label but adds only Exit, Help, About, Settings
     * and Minimize; the rest are added and removed per tab state. In mobile mode Send and Connect
     * are BACK-type commands, otherwise ITEM-type.
     */
    private void createCommands() {
        cmdBlank = new Command(UiTexts.getText(" "), Command.SCREEN, 2);
        cmdCloseTab = new Command(UiTexts.getText("Close tab"), Command.SCREEN, 4);
        cmdMinimize = new Command(UiTexts.getText("Minimize"), Command.SCREEN, 3);
        cmdAbout = new Command(UiTexts.getText("About"), Command.SCREEN, 9);
        cmdHelp = new Command(UiTexts.getText("Help"), Command.SCREEN, 10);
        cmdSettings = new Command(UiTexts.getText("Settings"), Command.SCREEN, 10);
        cmdDeleteSettings = new Command(UiTexts.getText("Delete settings"), Command.SCREEN, 11);
        cmdUpdateApp = new Command(UiTexts.getText("Update app"), Command.SCREEN, 12);
        cmdGoOffline = new Command(UiTexts.getText("Go offline"), Command.SCREEN, 13);
        cmdExit = new Command(UiTexts.getText("Exit"), Command.EXIT, 14);
        cmdMyTest = new Command(UiTexts.getText("MyTest"), Command.SCREEN, 20);
        cmdOpen = new Command(UiTexts.getText("Open"), Command.ITEM, 20);
        if (mobileMode) {
            cmdSend = new Command(UiTexts.getText("Send"), Command.BACK, 1);
            cmdConnect = new Command(UiTexts.getText("Connect"), Command.BACK, 1);
        } else {
            cmdSend = new Command(UiTexts.getText("Send"), Command.ITEM, 1);
            cmdConnect = new Command(UiTexts.getText("Connect"), Command.ITEM, 1);
        }
        cmdAttach = new Command(UiTexts.getText("Attach"), Command.SCREEN, 6);
        cmdCamera = new Command(UiTexts.getText("Camera"), Command.SCREEN, 7);
        cmdDisconnect = new Command(UiTexts.getText("Disconnect"), Command.SCREEN, 3);
        addCommand(cmdExit);
        addCommand(cmdHelp);
        addCommand(cmdAbout);
        addCommand(cmdSettings);
        addCommand(cmdMinimize);
        // The same listener goes on both displayables, so commandAction receives commands from
        // whichever one is shown.
        setCommandListener(this);
    }

    public final void refreshTabs() {
        tabControl.reset();
    }

    /**
     * Removes the chat commands and the five base commands. Session, settings, Refresh and Toggle
     * commands stay.
     */
    public final void hideMainCommands() {
        hideChatCommands();
        removeCommand(cmdExit);
        removeCommand(cmdHelp);
        removeCommand(cmdAbout);
        removeCommand(cmdSettings);
        removeCommand(cmdMinimize);
    }

    private void hideSessionCommands() {
        removeCommand(cmdBlank);
        removeCommand(cmdGoOffline);
        removeCommand(cmdMyTest);
    }

    private void hideChatCommands() {
        removeCommand(cmdOpen);
        removeCommand(cmdSend);
        removeCommand(cmdConnect);
        removeCommand(cmdAttach);
        removeCommand(cmdCamera);
        removeCommand(cmdDisconnect);
        removeCommand(cmdCloseTab);
    }

    /**
     * Brings the commands in line with the selected tab. An exact ChatTab gets Close tab plus
     * commands that follow its connection and attachment state; any other tab loses all chat
     * commands and sets prevNoChat, so the next chat tab gets everything reapplied.
     */
    public final void updateTabCommands() {
        ChatSession chat;
        ChatTab chatTab = null;
        synchronized (tabs) {
            chat = tabs.getSelectedTab();
            // Close tab is added on every call for a chat tab; adding a command a displayable
            // already has has no effect, and the vector skips duplicates.
            if (chat.getClass() == (chatTabClass == null ? (chatTabClass = ChatTab.class) : chatTabClass)) {
                chatTab = (ChatTab) chat;
                addCommand(cmdCloseTab);
            }
            if (chatTab != null) {
                boolean connected = chatTab.isConnected();
                boolean hasAttachment = chatTab.attachment != null;
                // Commands only change on a state transition or right after a non-chat tab
                if ((!prevConnected || prevNoChat) && connected) {
                    removeCommand(cmdConnect);
                    addCommand(cmdSend);
                    addCommand(cmdDisconnect);
                    if (allowAttach) {
                        addCommand(cmdAttach);
                        addCommand(cmdCamera);
                    }
                } else if ((prevConnected || prevNoChat) && !connected) {
                    addCommand(cmdConnect);
                    removeCommand(cmdSend);
                    removeCommand(cmdDisconnect);
                    // Attach and Camera stay available while disconnected as well.
                    if (allowAttach) {
                        addCommand(cmdAttach);
                        addCommand(cmdCamera);
                    }
                }
                if ((!prevHasAttachment || prevNoChat) && hasAttachment) {
                    addCommand(cmdOpen);
                } else if ((prevHasAttachment || prevNoChat) && !hasAttachment) {
                    removeCommand(cmdOpen);
                }
                prevConnected = connected;
                prevHasAttachment = hasAttachment;
                prevNoChat = false;
            } else {
                // This also removes Close tab, because hideChatCommands includes it.
                hideChatCommands();
                prevNoChat = true;
            }
        }
    }

    public final void showSettingsCommands() {
        addCommand(cmdUpdateApp);
        addCommand(cmdDeleteSettings);
    }

    /**
     * null restores the default localized title; getChatUser compares the title against that same
     * text.
     */
    public final void setTitle(String title) {
        if (title == null) {
            this.title = UiTexts.getText("Instant Messaging");
        } else {
            this.title = title;
        }
    }

    public final void setCurrentTab(int index) {
        synchronized (tabs) {
            tabs.setSelectedIndex(index);
        }
    }

    private int currentTabIndex() {
        synchronized (tabs) {
            return tabs.selectedIndex;
        }
    }

    public final boolean removeChat(ChatTab chat) {
        synchronized (tabs) {
            return tabs.removeTab(chat);
        }
    }

    /**
     * Adds the command to both displayables, so the menu is the same whichever is shown; the
     * vector keeps at most one entry per command.
     */
    private void addCommand(Command cmd) {
        mainForm.addCommand(cmd);
        tabCanvas.addCommand(cmd);
        if (!commands.contains(cmd)) {
            commands.addElement(cmd);
        }
    }

    /**
     * Also repaints the tabs in ACCENT_6 while offline and in ACCENT_1 otherwise.
     */
    public final void setOffline(boolean offline) {
        this.offline = offline;
        if (offline) {
            addCommand(cmdGoOffline);
        } else {
            removeCommand(cmdGoOffline);
        }
        tabs.requestRepaint(offline ? Palette.ACCENT_6 : Palette.ACCENT_1);
    }

    /**
     * Derives contentHeight from the Form height minus the input's preferred height and
     * bottomMargin. It falls back to fixed reserves when that preferred height is zero or not
     * smaller than the form. Example: form 300, input 40 and margin 9 give 251; a bubble item
     * takes 4 more and a bubble margin 3 more, giving 244.
     */
    private void calculateSizes() {
        try {
            if (currentTabIndex() == 0) {
                // On the first tab the height is only computed once and not applied
                if (contentHeight <= 0) {
                    if (inputField.getPreferredHeight() > 0 && inputField.getPreferredHeight() < mainForm.getHeight()) {
                        contentHeight = mainForm.getHeight() - inputField.getPreferredHeight() - bottomMargin;
                    } else if (System.getProperty("microedition.platform").startsWith("NokiaE70")) {
                        contentHeight = mainForm.getHeight() - (30 + 18) - 7;
                    } else {
                        contentHeight = mainForm.getHeight() - (12 + 14) - 7;
                    }
                    if (ConnectionType.hasBubbleItem()) {
                        contentHeight -= 4;
                        if (ConnectionType.needsBubbleMargin()) {
                            contentHeight -= 3;
                        }
                    }
                }
            } else {
                // Off tab 0 the height is recomputed on every call and applied to tabHeight and
                // the item; connection type 2 reserves the input's minimum height plus 5.
                if (inputField.getPreferredHeight() > 0 && inputField.getPreferredHeight() < mainForm.getHeight()) {
                    contentHeight = mainForm.getHeight() - inputField.getPreferredHeight() - bottomMargin;
                } else if (System.getProperty("microedition.platform").startsWith("NokiaE70")) {
                    contentHeight = mainForm.getHeight() - (30 + 18) - 7;
                } else if (ConnectionType.getType() == 2) {
                    contentHeight = mainForm.getHeight() - inputField.getMinimumHeight() - 5;
                } else {
                    contentHeight = mainForm.getHeight() - (12 + 14) - 7;
                }
                if (ConnectionType.hasBubbleItem()) {
                    contentHeight -= 4;
                    if (ConnectionType.needsBubbleMargin()) {
                        contentHeight -= 3;
                    }
                }
                tabHeight = contentHeight;
                tabControl.setPreferredSize(getWidth(), tabHeight);
            }
        } catch (Exception e) {
            Util.log(
                    "error in ChatView::calculateSizes" + (tabControl == null ? " tabCtrlCustomItem NULL" :
                            "tabCtrlCustomItem OK"));
            Util.log("error in ChatView::calculateSizesgetWidth():" + this.getWidth());
            Util.log("error in ChatView::calculateSizesheightTotal:" + contentHeight);
            Util.log("error in ChatView::calculateSizes", e);
        }
    }

    /**
     * Passes the state to the tracker and to the chat. Session commands are hidden when the chat
     * has no session or the controller is restricted. Go offline is added back while offline
     * because hideSessionCommands removes it.
     */
    public final void updateChatState(int chatState, ChatTab chat) {
        activityTracker.setStatus(chatState);
        if (chat != null) {
            chat.setChatState(chatState);
            if (chat.hasSession()) {
                if (controller.isRestricted()) {
                    hideSessionCommands();
                }
            } else {
                hideSessionCommands();
            }
            if (offline) {
                addCommand(cmdGoOffline);
            }
        }
    }

    /**
     * Deletes the character before the caret; does nothing on an empty field or with the caret at
     * position 0.
     */
    private void deleteLastChar() {
        if (inputField.size() > 0 && inputField.getCaretPosition() > 0) {
            inputField.delete(inputField.getCaretPosition() - 1, 1);
        }
    }

    public final int getWidth() {
        return mainForm.getWidth();
    }

    public final int getHeight() {
        return mainForm.getHeight();
    }

    /**
     * Points the tab model's listener at the component of the display being returned, the tab item
     * for the Form and the canvas otherwise.
     */
    public final Displayable getMainDisplayable() {
        Util.log("ChatView::getMainDisplayable form:" + (currentDisplay == mainForm));
        synchronized (tabs) {
            if (currentDisplay == mainForm) {
                tabs.listener = tabControl;
            } else {
                tabs.listener = tabCanvas;
            }
        }
        return currentDisplay;
    }

    /**
     * Consumes the input: the field is cleared in the same call, so calling again returns an empty
     * string.
     */
    public final String readInput() {
        String str = inputField.getString();
        inputField.setString("");
        return str;
    }

    private void removeCommand(Command cmd) {
        tabCanvas.removeCommand(cmd);
        mainForm.removeCommand(cmd);
        commands.removeElement(cmd);
    }

    private void setCommandListener(CommandListener listener) {
        mainForm.setCommandListener(listener);
        tabCanvas.setCommandListener(listener);
    }

    /**
     * Scans tabs from index 1 for exact ChatTab instances with no contact and returns the last one
     * found, or null.
     */
    private ChatTab findUnboundChat() {
        ChatTab unboundChat = null;

        synchronized (tabs) {
            int tc = tabs.getTabCount();

            for (int i = 1; i < tc; ++i) {
                ChatSession chatSession = tabs.getTab(i);
                if (chatSession.getClass() == (chatTabClass == null ? (chatTabClass = ChatTab.class) : chatTabClass)) {
                    ChatTab tab = (ChatTab) chatSession;
                    if (tab.contact == null) {
                        unboundChat = tab;
                    }
                }
            }
        }

        return unboundChat;
    }

    /**
     * Returns the first exact ChatTab from index 1 on whose isBoundTo accepts the contact, or
     * null.
     */
    public final ChatTab findChat(ContactInfo contact) {
        synchronized (tabs) {
            int tc = tabs.getTabCount();

            for (int i = 1; i < tc; ++i) {
                ChatSession chatSession = tabs.getTab(i);
                if (chatSession.getClass() == (chatTabClass == null ? (chatTabClass = ChatTab.class) : chatTabClass)) {
                    ChatTab tab = (ChatTab) chatSession;
                    if (tab.isBoundTo(contact)) {
                        return tab;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Picks a tab in this order: one already bound to the contact, then an unbound one, and only
     * then a new one. The chosen tab is always selected. contact must be non-null, since its
     * phoneNo is read first.
     */
    public final ChatTab openChat(ContactInfo contact) {
        ChatTab chat = null;
        lastUser = contact.phoneNo;

        synchronized (tabs) {
            chat = findChat(contact);
            if (chat == null) {
                chat = findUnboundChat();

                if (chat == null) {
                    chat = new ChatTab(this, contact.displayName, timer);
                    tabs.addTab(chat);
                }

                chat.bindContact(contact);
                chat.setName(contact.displayName);

                // The size is reapplied only when a tab was bound or created, not when an
                // already-bound tab is simply reselected.
                tabControl.setPreferredSize(getWidth(), tabHeight);
            }

            tabs.setSelectedIndex(tabs.indexOfTab(chat));
        }

        return chat;
    }

    /**
     * Dispatches menu commands. CommandWithListener instances forward to their own dispatch, and
     * the others map to controller codes (Exit 101, Help 113, About 114, Settings 130, Minimize
     * 131). The chat commands in the second chain cast the selected tab to ChatTab, so they need a
     * chat tab selected.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getClass() == (commandWithListenerClass == null ? (commandWithListenerClass = CommandWithListener.class) : commandWithListenerClass)) {
            CommandWithListener cmd2 = (CommandWithListener) cmd;
            cmd2.dispatch(cmd, displayable);
        } else if (cmd == cmdRefresh) {
            controller.handleCommand(128, null, null);
        } else if (cmd == cmdToggle) {
            controller.handleCommand(129, null, null);
        } else if (cmd == cmdNoMissingPaint) {
            noMissingPaint = !noMissingPaint;
            tabControl.redraw();
        } else if (cmd == cmdClear) {
            deleteLastChar();
        } else if (cmd == cmdExit) {
            Util.log("EXIT command pressed");
            controller.handleCommand(101, null, null);
        } else if (cmd == cmdMinimize) {
            controller.handleCommand(131, null, null);
        } else if (cmd == cmdHelp) {
            controller.handleCommand(113, null, null);
        } else if (cmd == cmdAbout) {
            controller.handleCommand(114, null, null);
        } else if (cmd == cmdSettings) {
            controller.handleCommand(130, null, null);
        } else if (cmd == cmdGoOffline) {
            controller.handleCommand(127, null, null);
        } else if (cmd == cmdDeleteSettings) {
            Settings.deleteSettings();
        } else if (cmd == cmdUpdateApp) {
            controller.handleCommand(111, "", null);
        } else if (cmd == cmdMyTest) {
            controller.handleCommand(109, null, null);
        } else if (cmd == cmdCloseTab) {
            synchronized (tabs) {
                ChatTab chat;
                try {
                    chat = (ChatTab) tabs.getSelectedTab();
                    controller.handleCommand(136, null, chat);
                } catch (Exception e) {
                    return;
                }
            }
        }

        // Second chain: these commands read the selected chat and, for Send and Connect, consume
        // the input field.
        String input;
        if (cmd == cmdSend) {
            synchronized (tabs) {
                ChatTab chat = (ChatTab) tabs.getSelectedTab();
                input = readInput();
                // Empty input sends nothing; the tab's onEmptySend is called instead.
                if (input.length() > 0) {
                    controller.handleCommand(102, input, chat);
                    updateInputFocus();
                    // Unless skipSentText is set, each sent line is appended with a newline.
                    // Sending "hi" then "ok" from null gives "\nhi\nok".
                    if (!chat.skipSentText) {
                        if (chat.sentText == null) {
                            chat.sentText = "";
                        }
                        chat.sentText += "\n" + input;
                    }
                } else {
                    chat.onEmptySend();
                }
            }
        } else if (cmd == cmdConnect) {
            synchronized (tabs) {
                ChatTab chat = (ChatTab) tabs.getSelectedTab();
                input = readInput();
                if (input.length() > 0) {
                    // Connect sends the contact's phone number and the message joined by a tab
                    // character; sentText is replaced, not appended to.
                    controller.handleCommand(106, chat.contact.phoneNo + '\t' + input, chat);
                    updateInputFocus();
                    chat.sentText = input;
                } else {
                    chat.onEmptySend();
                }
            }
        } else if (cmd == cmdOpen) {
            synchronized (tabs) {
                ChatTab chat = (ChatTab) tabs.getSelectedTab();
                if (chat.attachment != null) {
                    input = chat.attachment.file.name;
                    // The attachment's file name goes out under code 118, then the attachment
                    // index is reset to -1.
                    controller.handleCommand(118, input, chat);
                    chat.setAttachmentIndex(-1);
                }
            }
        } else if (cmd == cmdAttach) {
            synchronized (tabs) {
                ChatTab chat = (ChatTab) tabs.getSelectedTab();
                controller.handleCommand(109, null, chat);
            }
        } else if (cmd == cmdCamera) {
            synchronized (tabs) {
                ChatTab chat = (ChatTab) tabs.getSelectedTab();
                controller.handleCommand(132, null, chat);
            }
        } else if (cmd == cmdDisconnect) {
            synchronized (tabs) {
                ChatTab chat = (ChatTab) tabs.getSelectedTab();
                controller.handleCommand(107, null, chat);
            }
        }

    }

    public final void openSelected() {
        commandAction(cmdOpen, null);
    }

    /**
     * Rebuilds the Form view only when the Form is both current and on screen. A new TabControl
     * replaces the old one, and with recreateForm a new Form takes over the commands, input field
     * and bubble. step counts finished stages for the error log. Returns true only when the
     * rebuild completes; when the Form is not shown, platforms that repaint on refresh just reset
     * and redraw the tab item.
     */
    public final synchronized boolean refreshDisplay(boolean recreateForm) {
        if (controller.getCurrentScreen() == currentDisplay && currentDisplay == mainForm) {
            int step = 0;

            try {
                // currentDisplay is set back to mainForm only once the new item is in place.
                currentDisplay = null;

                tabControl.reset();
                ++step;
                tabControl = null;
                if (recreateForm) {
                    Form lastForm = mainForm;
                    mainForm = null;
                    mainForm = new Form((String) null) {
                        public final void sizeChanged(int width, int height) {
                        }
                    };
                    ++step;
                    // The old Form is emptied before inputField is appended to the new one,
                    // because an MIDP Item may belong to only one Form at a time.
                    lastForm.deleteAll();

                    // Each tracked command moves from the old Form to the new one; the canvas
                    // keeps its commands untouched.
                    for (int index = 0; index < commands.size(); ++index) {
                        lastForm.removeCommand((Command) commands.elementAt(index));
                        mainForm.addCommand((Command) commands.elementAt(index));
                    }

                    mainForm.setCommandListener(this);
                    Displayable[] disp = new Displayable[]{mainForm, tabCanvas};
                    tabs.setDisplayables(disp);
                    mainForm.append(inputField);
                    ++step;
                }

                TabControl tab = new TabControl(tabs, mainForm.getWidth(), tabHeight);
                ++step;
                tab.keyHandler = this;
                ++step;
                tab.nextListener = this;
                ++step;
                tab.setListener(this);
                ++step;
                tab.showNotify();
                tab.setPreferredSize(getWidth(), tabHeight);
                ++step;
                tabControl = tab;
                // Without a new Form, set(0, ...) swaps the old item at index 0 in place; a new
                // Form gets the item inserted before the input field.
                if (!recreateForm) {
                    mainForm.set(0, tabControl);
                } else {
                    mainForm.insert(0, tabControl);
                }

                BubbleItem bubble = null;
                // A bubble is only created together with a new Form, because the existing Form
                // keeps its own.
                if (ConnectionType.hasBubbleItem() && recreateForm) {
                    bubble = new BubbleItem();
                    bubble.addTraversable(tabs);
                    bubble.setFocusItem(controller, inputField);
                    mainForm.append(bubble);
                }

                if (ConnectionType.isAutoSendEnabled() && !Util.isSdkPlatform()) {
                    mainForm.setItemStateListener(this);
                    if (bubble != null) {
                        bubble.addTraversable(this);
                    }

                    tabControl.valueHandler = this;
                }

                currentDisplay = mainForm;
                controller.showDisplayable(currentDisplay, false);
                ++step;
                controller.focusItem(inputField);
                ++step;
                return true;
            } catch (Exception e) {
                Util.log("error in ChatView::refresh" + step, e);
            }
        } else if (ConnectionType.repaintsOnRefresh()) {
            tabControl.reset();
            tabControl.redraw();
        }

        return false;
    }

    /**
     * Toggles which displayable is current and retargets the tab listener. On the switch to the
     * Form, the selected tab is shown in the item and its size reapplied. Nothing is shown on
     * screen here; getMainDisplayable returns the new choice.
     */
    public final synchronized void switchDisplay() {
        if (currentDisplay == mainForm) {
            currentDisplay = tabCanvas;
            synchronized (tabs) {
                tabs.listener = tabCanvas;
            }
        } else {
            currentDisplay = mainForm;
            synchronized (tabs) {
                tabs.listener = tabControl;
                tabControl.showTab(tabs.getSelectedTab());
                tabControl.setPreferredSize(getWidth(), tabHeight);
            }
        }
    }

    public final void updateInputFocus() {
        if (currentDisplay == mainForm) {
            controller.focusItem(inputField);
        }
    }

    /**
     * Shortcut check: a digit key 2, 4, 6 or 8 arriving within 20 ms of the tab item's
     * lastKeyTime. Of these, only 4 acts, selecting the next tab.
     */
    public final void keyPressed(int keyCode) {
        long tickDelay = System.currentTimeMillis() - tabControl.lastKeyTime;
        if (shortcutsEnabled && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8) &&
                tickDelay < 20L) {
            switch (keyCode) {
                case Canvas.KEY_NUM4:
                    setCurrentTab(currentTabIndex() + 1);
                    break;
                default:
                    break;
            }
        }

        // On the Form, any key except -1 to -5 refocuses the input. Only keys not taken by this
        // branch reach the sequence matcher, so the star-7-8-9-pound sequence is detected on the
        // canvas.
        if (currentDisplay == mainForm && keyCode != -1 && keyCode != -2 && keyCode != -3 && keyCode != -4 &&
                keyCode != -5) {
            controller.focusItem(inputField);
        } else if (keySequence.matchKey(keyCode)) {
            controller.handleCommand(999, null, null);
            // Each full match appends another '+' to the contacts tab name.
            if (contactsTab != null) {
                contactsTab.setName(contactsTab.getName() + '+');
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Repaints only when the changed session is the selected tab.
     */
    public final void itemChanged(ChatSession chatSession) {
        synchronized (tabs) {
            if (tabs.getSelectedTab() == chatSession) {
                tabs.repaintTab(chatSession);
            }
        }
    }

    public final void boundsChanged(int x, int y, int width, int height) {
    }

    /**
     * Refreshes commands, then handles moves onto and off tab 0. Entering tab 0 removes Clear and
     * sends 129 only from the Form. Leaving tab 0 adds Clear and always sends 129. Switching
     * between other chat tabs just refocuses the input.
     */
    public final void selectionChanged(ChatSession chatSession) {
        synchronized (tabs) {
            updateTabCommands();
            int index = tabs.indexOfTab(chatSession);
            if (index == 0) {
                lastTabIndex = index;
                if (currentDisplay == mainForm) {
                    controller.handleCommand(129, null, null);
                }

                if (cmdClear != null) {
                    removeCommand(cmdClear);
                }
            } else if (lastTabIndex == 0) {
                if (cmdClear != null) {
                    addCommand(cmdClear);
                }

                lastTabIndex = index;
                controller.handleCommand(129, null, null);
            } else if (chatSession instanceof ChatTab) {
                controller.focusItem(inputField);
            }

        }
    }

    public final void onActiveChanged(boolean active) {
        if (controller != null) {
            controller.markActivity(active);
        }

    }

    /**
     * Passes customItem == null as recreateForm, so a null item rebuilds the whole Form instead of
     * only the tab item.
     */
    public final boolean onTraverse(CustomItem customItem) {
        boolean refreshed = false;
        if (noMissingPaint) {
            refreshed = refreshDisplay(customItem == null);
        }

        return refreshed;
    }

    // Sends typing notifications and clears the initial help text once the user starts typing
    void updateTyping() {
        ChatSession chatSession = null;
        synchronized (tabs) {
            chatSession = tabs.getSelectedTab();
        }
        if (chatSession == null) {
            return;
        }

        // chat is null unless the selected tab is exactly a ChatTab.
        ChatTab chat = chatSession.getClass() == (chatTabClass == null ? (chatTabClass = ChatTab.class) : chatTabClass) ? (ChatTab) chatSession : null;
        if (chat != null) {
            lastChat = chat;
        }
        // A size change since the last poll counts as typing. The first change sends code 110 with
        // "1"; later changes only mark activity.
        if (lastInputLength != inputField.size()) {
            if (!typing) {
                controller.handleCommand(110, "1", chat);
            } else {
                controller.markActivity(false);
            }

            typing = true;
            lastInputLength = inputField.size();
            typeTimestamp = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - typeTimestamp > 7000L) {
            if (typing) {
                if (chat == null) {
                    controller.handleCommand(110, "0", lastChat);
                } else {
                    controller.handleCommand(110, "0", chat);
                }
            }
            typing = false;
        }
        // Example: with 20 characters of help text and "a" typed after it, the size is 21, so the
        // first 20 are cut and "a" is left. The poll then returns to the 500 ms rate.
        if (typing && needsHelpClear) {
            if (inputField.size() > UiTexts.getText("HelpText").length()) {
                inputField.setString(inputField.getString().substring(UiTexts.getText("HelpText").length()));
            } else {
                inputField.setString("");
            }
            needsHelpClear = false;
            scheduleRefresh(500L, 500L);
            Settings.isFirstSend(true);
        }
    }


    /**
     * Returns null if building the item throws, after logging the exception.
     */
    private TabControl createTabControl(TabView tabView, int width, int height) {
        TabControl tab = null;

        try {
            tab = new TabControl(tabView, width, height);
            tab.keyHandler = this;
            tab.nextListener = this;
            tab.setListener(this);
        } catch (Exception e) {
            Util.log("error in ChatView::createTabCtrlCustomItem", e);
        }

        return tab;
    }

    /**
     * Returns lastUser only once a title other than the default is set. title must have been set
     * through setTitle first, or equals throws.
     */
    public final String getChatUser() {
        return !title.equals(UiTexts.getText("Instant Messaging")) ? lastUser : null;
    }

    /**
     * Switches between UNEDITABLE and INITIAL_CAPS_SENTENCE and skips setConstraints when the
     * value would not change.
     */
    public final void setInputEditable(boolean editable) {
        try {
            int constraints = TextField.UNEDITABLE;
            if (editable) {
                constraints = TextField.INITIAL_CAPS_SENTENCE;
            }

            if (inputField.getConstraints() != constraints) {
                inputField.setConstraints(constraints);
            }
        } catch (Exception e) {
            Util.log("problem with change texfield editable state", e);
        }
    }


    /**
     * Schedules a send 100 ms after an edit leaves the input non-empty; while one is pending,
     * further edits schedule nothing. The task uses Send if it is in commands and Connect
     * otherwise. Either path clears the field when reading the input.
     */
    public final void itemStateChanged(Item item) {
        if (item == inputField && autoSendTask == null && inputField.getString().length() > 0) {
            autoSendTask = new TimerTask() {
                public final void run() {
                    try {
                        if (commands.contains(cmdSend)) {
                            commandAction(cmdSend, null);
                        } else {
                            commandAction(cmdConnect, null);
                        }

                        autoSendTask = null;
                    } catch (Exception e) {
                        autoSendTask = null;
                        Util.log("error in ChatView auto-send", e);
                    }

                }
            };
            timer.schedule(autoSendTask, 100L);
        }

    }

    /**
     * Called back by the tab item; it cancels a pending auto-send so it never fires.
     */
    public final void onValue(int value) {
        if (autoSendTask != null) {
            autoSendTask.cancel();
            autoSendTask = null;
        }

    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
