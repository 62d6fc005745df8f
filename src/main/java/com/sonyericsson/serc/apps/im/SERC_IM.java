/*
 * Runs the instant messaging MIDlet and ties its screens to one socket connection. startApp reads
 * the configuration, UI texts, locale and service URLs and shows a splash screen, then a
 * background thread builds the contact list and chat view, connects to the configured server and
 * registers. Each server line reaches onStatus, which parses it into a ProtocolCommand and routes
 * it to chat tabs, the contact list, the spread counter or the timers. User actions reach
 * handleCommand as numeric event codes, and most become outgoing commands or screen changes.
 * Screens are switched through show and showDisplayable, which track the shown screen and the one
 * before it for goBack.
 */
package com.sonyericsson.serc.apps.im;

import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import unnamed.*;

/**
 * The SERC IM MIDlet: the program's start and the controller that joins the
 * contact list, the chat tabs, the dialogs and the server connection.
 */
public final class SERC_IM extends MIDlet implements ScreenHost, StatusListener, SendMedia, EventHandler {
    /**
     * Set from a WWW server line, true only when its data is "1"; tab 0 is repainted after each
     * change.
     */
    public static boolean webJoined;
    /**
     * Set by the first startApp only, so later startApp calls (resumes) only bring the chat view
     * back to the front.
     */
    private static SERC_IM instance;
    /**
     * True when the platform reports a FileConnection version; canUseFiles requires both this and
     * the caller's flag.
     */
    private static boolean fileSystem;
    /**
     * True only when the ConsoleLog configuration value is exactly "true".
     */
    private static boolean consoleLog;

    private Display display;
    private ChatView chatView;
    private ContactListView contactList;
    private PopUp popUp;
    private DisplayLightTimer lightTimer;
    private AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * Attachments keyed by file name, filled by uploads and incoming attachment lines; event 116
     * reads a file's url from here and showProgress its progress. A second file with the same name
     * replaces the first entry.
     */
    private Hashtable attachments = new Hashtable();
    private BrowserUi browser;
    private ImageViewCanvas imageView;
    /**
     * Second '|' field of a 117 event with more than three fields; event 119 downloads the full
     * file from it.
     */
    private String originalUrl;
    /**
     * The one screen goBack returns to; only one level is kept.
     */
    private Displayable previous;
    private Displayable shown;
    /**
     * Null whenever there is no server connection; isConnected tests only this field.
     */
    private StreamConnection connection;
    private OutputStream output;

    /** The running MIDlet. */
    public static SERC_IM getInstance() {
        return instance;
    }

    /** Whether the phone's file system may be used. */
    public static boolean canUseFiles(boolean useFiles) {
        return useFiles && fileSystem;
    }

    /** Whether log lines also go to the console. */
    public static boolean isConsoleLog() {
        return consoleLog;
    }

    protected void startApp() {
        if (instance != null) {
            if (chatView != null) {
                show(chatView.getMainDisplayable());
            }
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        ConfigStore.loadConfig(this);
        consoleLog = "true".equals(ConfigStore.getValue("ConsoleLog"));
        // The FileConnection optional package is detected by whether this system property is
        // present.
        fileSystem = System.getProperty("microedition.io.file.FileConnection.version") != null;
        String locale = System.getProperty("microedition.locale");
        // Only the two-letter language is kept, e.g. "en-US" gives "en"; a null locale or one
        // shorter than two characters falls back to "en".
        UiTexts.loadTexts(this, locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2));
        Settings.setServiceUrls(ConfigStore.getValue("UploadURL"), ConfigStore.getValue("DownloadURL"));
        if (System.getProperty("sms.number") != null) {
            Settings.setMyPhoneNumber(System.getProperty("sms.number"));
        }
        // The splash stays up while init runs on its own thread, so startApp returns without
        // waiting for the skin, contacts or connection.
        SkinManager.getInstance().showSplashOn(display);
        new Thread() {
            public void run() {
                init();
            }
        }.start();
    }

    /**
     * Order matters: the popup and contact list are passed to the ChatView, and the chat view must
     * exist before showTabs and connect, which update it. Any exception is logged, and the steps
     * after it are skipped.
     */
    private void init() {
        try {
            SkinManager.getInstance().loadStartupSkin();
            popUp = PopUp.create();
            contactList = new ContactListView(this, UiTexts.getText("Contacts"));
            chatView = new ChatView(this, true, contactList, popUp, Util.getSharedTimer());
            chatView.setTitle(null);
            chatView.setCurrentTab(0);
            contactList.initContacts();
            lightTimer = new DisplayLightTimer(display);
            showTabs();
            connect();
            SpreadHandler.getInstance().setIm(this);
            SpreadHandler.getInstance().addSpreadCountListener(contactList);
            new SmsReceiver(this).start();
        } catch (Exception ex) {
            Util.log("SERC_IM.init", ex);
        }
    }

    private void connect() {
        try {
            connection = (StreamConnection) Connector.open("socket://" + ConfigStore.getValue("Server"));
            output = connection.openOutputStream();
            new SocketReader(connection.openInputStream(), this);
            chatView.updateChatState(16, null);
            chatView.setOffline(true);
            send(new ProtocolCommand(ProtocolCommand.REGISTER, Settings.getMyPhoneNumber()));
        } catch (Exception ex) {
            Util.log("SERC_IM.connect", ex);
            connection = null;
            chatView.updateChatState(15, null);
        }
    }

    private void closeConnection() {
        StreamConnection closed = connection;
        // The field is cleared first, so isConnected is false even if closing throws.
        connection = null;
        try {
            if (closed != null) {
                output.close();
                closed.close();
            }
        } catch (Exception ex) {
            Util.log("SERC_IM.closeConnection", ex);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exit();
    }

    private void exit() {
        // Conversations are saved under the tabs lock, from index 1 upward; tab 0 is never saved
        // here. Contacts, settings and the socket follow.
        synchronized (chatView.tabs) {
            for (int i = 1; i < chatView.tabs.getTabCount(); i++) {
                ChatSession tab = chatView.tabs.getTab(i);
                if (tab instanceof ChatTab && ((ChatTab) tab).contact != null) {
                    ((ChatTab) tab).contact.saveConversation();
                }
            }
        }
        contactList.saveContacts();
        Settings.saveSettings();
        closeConnection();
    }

    private void showTabs() {
        show(chatView.getMainDisplayable());
    }

    /** Shows the screen unless it is the one last shown (showing it again would take its focus) and no alert covers it. */
    private void show(Displayable d) {
        if (d != shown || display.getCurrent() instanceof Alert) {
            shown = d;
            display.setCurrent(d);
        }
    }

    /**
     * Synchronized so that commands sent from the UI, init and reader threads are not interleaved
     * on the stream. Each command is one UTF-8 line of XML. A failed write is only logged, and the
     * command is not sent again here.
     */
    public synchronized void send(ProtocolCommand command) {
        try {
            output.write((command.toXml() + "\n").getBytes("UTF-8"));
            output.flush();
        } catch (Exception ex) {
            Util.log("SERC_IM.send " + command, ex);
        }
    }

    /** Reports the spread count to the server, repeated until it is confirmed. */
    public void sendMessage(String message) {
        ProtocolCommand spread = new ProtocolCommand(ProtocolCommand.SPREAD, message);
        // The timer entry is keyed by the command's hash and scheduled before sending, so a fast
        // CONFIRMATION still finds it. SpreadHandler is called back if 30000 ms pass unconfirmed.
        TimerScheduler.getInstance().scheduleTimed(SpreadHandler.getInstance(), TimerScheduler.hashOf(spread), message, 30000, true);
        send(spread);
    }

    /** A line from the server. */
    public void onStatus(String line) {
        Util.log("SERC_IM.onStatus " + line);
        try {
            ProtocolCommand cmd = ProtocolCommand.parse(line);
            String data = cmd.getData();
            // The data splits at its first tab: "5551234\thello" gives from "5551234" and text
            // "hello". Data without a tab is all from, and text is "".
            int split = data.indexOf('\t');
            String from = split < 0 ? data : data.substring(0, split);
            String text = split < 0 ? "" : data.substring(split + 1);
            switch (cmd.type) {
            case ProtocolCommand.REGISTER:
                // Presence is requested and the GET session parameter request is committed before
                // the session id is stored.
                requestPresence(contactList.getPhoneNumbers());
                SessionParameterHandler request = SessionParameterHandler.create(this, data, Settings.getMyPhoneNumber(), "GET");
                request.addKey("ALL_PARAMS_800824");
                request.setCallback(this);
                request.commit();
                // kept last: a session id that is new tells that the registration's requests are out
                Settings.setSessionId(data);
                break;
            case ProtocolCommand.SESSION_PARAMETER:
                SessionParameterHandler.handleServerCommand(cmd);
                break;
            case ProtocolCommand.SPREAD:
                // The data must be a decimal count; a parse failure is caught and logged below.
                SpreadHandler.getInstance().addSpreadCount(Integer.parseInt(data));
                break;
            case ProtocolCommand.POPUPS:
                popUp.setText(data);
                PopUp.startFromTimer(popUp);
                break;
            case ProtocolCommand.WWW:
                webJoined = "1".equals(data);
                chatView.tabs.requestRepaint(0);
                break;
            case ProtocolCommand.VERSION:
            case ProtocolCommand.UPDATING:
                chatView.showSettingsCommands();
                break;
            case ProtocolCommand.CONNECT:
                // An incoming connect opens the tab if needed, shows the greeting and accepts at
                // once.
                ChatTab chat = chatOf(from);
                chat.addText('>', text);
                send(new ProtocolCommand(ProtocolCommand.ACCEPT, from));
                chatView.updateChatState(20, chat);
                break;
            case ProtocolCommand.ACCEPT:
                chatView.updateChatState(20, existingChat(from));
                break;
            case ProtocolCommand.MESSAGE:
                chat = chatOf(from);
                chat.setStatus(4, false);
                chat.addText('>', text);
                ring();
                break;
            case ProtocolCommand.ATTACHMENTNAME:
            case ProtocolCommand.ATTACHMENTNAME_THUMB:
                chat = chatOf(from);
                // The text carries the file name up to its first tab and the second Attachment
                // argument after it.
                Attachment file = new Attachment(text.substring(0, text.indexOf('\t')), text.substring(text.indexOf('\t') + 1));
                attachments.put(file.name, file);
                chat.addAttachment('>', file);
                ring();
                break;
            case ProtocolCommand.CONFIRMATION:
                // The from field is the numeric id the timer entry was scheduled under.
                TimerScheduler.getInstance().confirm(Integer.parseInt(from));
                break;
            case ProtocolCommand.ISTYPING:
                chat = existingChat(from);
                if (chat != null) {
                    // Only "1" turns status flag 4 on; any other text clears it.
                    chat.setStatus(4, "1".equals(text));
                }
                break;
            case ProtocolCommand.DISCONNECT:
                chat = existingChat(from);
                if (chat != null) {
                    chat.addText('+', UiTexts.getTextWith("Disconnected", "%NUMBER%", chat.getName()));
                    chatView.updateChatState(21, chat);
                    chat.contact.saveConversation();
                }
                break;
            case ProtocolCommand.BUSY:
                chat = chatOf(from);
                chat.addText('+', UiTexts.getTextWith("NotOnline", "%NUMBER%", chat.getName()));
                // The peer is offline: unless this tab is connected, it is invited by SMS with
                // what was sent.
                if (!chat.isConnected()) {
                    invite(chat, from, text);
                }
                chatView.updateChatState(17, chat);
                break;
            case ProtocolCommand.PRESENCE:
                Vector fields = Util.split(data, '\t');
                // The fields come in number/status pairs: "111\t1\t222\t0" gives two updates, and
                // an odd trailing field is ignored.
                for (int i = 0; i + 1 < fields.size(); i += 2) {
                    contactList.updateContactStatus((String) fields.elementAt(i), Integer.parseInt((String) fields.elementAt(i + 1)));
                }
                contactList.resetContacts();
                break;
            default:
                Util.log("SERC_IM: not handled " + cmd);
            }
            // Runs for handled and unhandled commands alike, but is skipped when handling throws.
            chatView.updateTabCommands();
        } catch (Exception ex) {
            Util.log("SERC_IM.onStatus", ex);
        }
    }

    /**
     * Called when the server stream ends. Every connected chat tab gets state 21 and has its
     * conversation saved, and every chat tab then gets state 22.
     */
    public void onFinished() {
        closeConnection();
        chatView.setOffline(false);
        chatView.updateChatState(22, null);
        for (int i = 1; i < chatView.tabs.getTabCount(); i++) {
            if (chatView.tabs.getTab(i) instanceof ChatTab) {
                ChatTab chat = (ChatTab) chatView.tabs.getTab(i);
                if (chat.isConnected()) {
                    chatView.updateChatState(21, chat);
                    chat.contact.saveConversation();
                }
                chatView.updateChatState(22, chat);
            }
        }
        chatView.updateTabCommands();
    }

    /** The chat tab of the number, opened when there is none. */
    private ChatTab chatOf(String number) {
        // When no tab is bound to the contact, a new one is opened (which also shows the tabs),
        // its chat log is opened and its name is looked up.
        ContactInfo contact = contactList.getContact(number, null);
        ChatTab chat = chatView.findChat(contact);
        if (chat == null) {
            chat = openChat(contact);
            contactList.openChatLog(contact, 1);
            findName(contact);
        }
        return chat;
    }

    /** The chat tab of the number if one is open. */
    private ChatTab existingChat(String number) {
        return chatView.findChat(contactList.getContact(number, null));
    }

    /** Asks the phone book for the name of a number that has none. */
    private void findName(ContactInfo contact) {
        // A lookup starts only while the display name is still the bare number and wasSearched is
        // false for it.
        if (contact.displayName.equals(contact.phoneNo) && !PhoneBookSearcher.wasSearched(contact.phoneNo)) {
            new PhoneBookSearcher(this, contact.phoneNo, 'C');
        }
    }

    /** Uploads the file in the background, showing it in the chat with its progress. */
    private void upload(ChatTab chat, String path, String name) {
        // The file is put in attachments before the upload starts, so showProgress and event 116
        // can find it by name.
        Attachment file = new Attachment(name, Settings.getSessionId());
        attachments.put(name, file);
        chat.addAttachment('<', file);
        chat.setStatus(1, true);
        AttachmentHandler handler = new AttachmentHandler(this, true, chat);
        handler.setUpload(path, name, file.url);
        handler.acceptUpload(true);
    }

    /** The file chosen in the browser to be attached. */
    public void onEvent(int eventCode, String name, ChatTab chat) {
        // BrowserUi sends 1 with the chosen file name; any other code, such as 0 for Back from the
        // roots, only returns to the tabs.
        if (eventCode == 1) {
            upload(chat, browser.getCurrentPath(), name);
        }
        showTabs();
    }

    private void ring() {
        // Nothing plays unless a ring signal is set; the file is the ring folder path plus its
        // name.
        if (Settings.getRingSignal() != null) {
            audioPlayer.open(Settings.getRingSignalPath() + Settings.getRingSignal());
            audioPlayer.play();
        }
    }

    /** The session's parameters from the server: the invitation's texts are kept. */
    public void onSessionParameters(Object request, Hashtable values) {
        Util.log("SERC_IM.onSessionParameters " + request + " " + values);
        // A null map leaves the settings as they are. Only the keys that are present are replaced,
        // and the settings are then saved.
        if (values != null) {
            if (values.containsKey("IntroText")) {
                Settings.setIntroText((String) values.get("IntroText"));
            }
            if (values.containsKey("InvitationAttachmentNames")) {
                Settings.setInvitationAttachmentNames((String) values.get("InvitationAttachmentNames"));
            }
            Settings.saveSettings();
        }
    }

    /** Invites a phone that is not online by SMS: what was sent to it, the intro text and this phone's spread id. */
    private void invite(ChatTab chat, String number, String what) {
        // The last sent text, trimmed, is used unless what is non-empty; in that case it is
        // replaced by the attachment's description. The SMS reads: text, newline, intro, " #" and
        // the spread id. The '#' is what onMessageReceived looks for on the receiving phone.
        String text = chat.sentText == null ? "" : chat.sentText.trim();
        if (what.length() > 0) {
            text = Attachment.describeMessage(what, true);
        }
        String intro = Settings.getIntroText() == null ? UiTexts.getText("IntroText") : Settings.getIntroText();
        new SmsNotifier().send(number, text + "\n" + intro + " #" + SpreadHandler.getInstance().getMyId(), this, chat, 0);
    }

    public void onSmsSent(String text, String number, ChatTab chat, boolean sent) {
        if (sent) {
            chat.addText('{', text);
        } else {
            chat.addText('+', UiTexts.getTextWith("SmsFailed", "%NUMBER%", number));
        }
    }

    /** An SMS: shown in the sender's chat; an invitation's host number and id go to the spread count. */
    public void onMessageReceived(int kind, String text, String address, Date time) {
        String number = address.substring(address.indexOf("//") + 2);
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        chatOf(number).addText('}', text);
        // Any SMS with a '#' counts as an invitation: the trimmed text after the last '#' becomes
        // the host id, e.g. "... #42" gives "42".
        int id = text.lastIndexOf('#');
        if (id >= 0) {
            SpreadHandler.getInstance().setHostNumber(number);
            SpreadHandler.getInstance().setHostId(text.substring(id + 1).trim());
        }
        ring();
    }

    /** Opens the contact's chat tab and shows the tabs. */
    public ChatTab openChat(ContactInfo contact) {
        return openChat(contact, false);
    }

    /** Opens the contact's chat tab; for the reply purpose the tabs are shown by showContact. */
    public ChatTab openChat(ContactInfo contact, boolean reply) {
        ChatTab chat = chatView.openChat(contact);
        if (!reply) {
            showTabs();
        }
        return chat;
    }

    /** The contact list's numbers, for their presence. */
    public void requestPresence(String[] numbers) {
        // Skipped when offline or when the list is empty. The numbers are tab-joined, e.g.
        // {"1","2"} gives "1\t2".
        if (isConnected() && numbers.length > 0) {
            StringBuffer sb = new StringBuffer(numbers[0]);
            for (int i = 1; i < numbers.length; i++) {
                sb.append('\t').append(numbers[i]);
            }
            send(new ProtocolCommand(ProtocolCommand.PRESENCE, sb.toString()));
        }
    }

    /** The "Enter recipient" row: asks for a number. */
    public void askForRecipient() {
        showDisplayable(new DialTextBox(this, UiTexts.getText("Enter recipient"), ""), false);
    }

    public boolean isConnected() {
        return connection != null;
    }

    public boolean isRestricted() {
        return false;
    }

    /**
     * Event codes come from the screens and dialogs. parent is the acting tab, and only some codes
     * check it for null.
     */
    public void handleCommand(int event, String param, ChatTab parent) {
        Util.log("SERC_IM.handleCommand " + event + " " + param);
        switch (event) {
        case 101:
            exit();
            notifyDestroyed();
            break;
        case 102:
            // The bubble is added before sending. The anonymous handler reads the final copies,
            // marks the bubble unconfirmed and repaints its tab if no confirmation arrives within
            // 30000 ms.
            final ChatBubble bubble = parent.addText('<', param);
            final ChatTab tab = parent;
            ProtocolCommand message = new ProtocolCommand(ProtocolCommand.MESSAGE, parent.contact.phoneNo + '\t' + param);
            TimerScheduler.getInstance().scheduleTimed(new MessageHandler() {
                public void onConfirmed(int id, String name) {
                }

                public void onTimedOut(int id) {
                    bubble.confirmed = false;
                    chatView.tabs.repaintTab(tab);
                }
            }, TimerScheduler.hashOf(message), message.getData(), 30000, true);
            send(message);
            break;
        case 104:
            findName(openChat(contactList.getContact(param, null)).contact);
            break;
        case 105:
            // The param holds one leading character, the number up to the first tab and the new
            // name after it; nothing changes when no name follows the tab.
            int split = param.indexOf('\t');
            if (split + 1 < param.length()) {
                ContactInfo contact = contactList.getContact(param.substring(1, split), param.substring(split + 1));
                ChatTab chat = chatView.findChat(contact);
                if (chat != null) {
                    chat.setName(contact.displayName);
                }
                contactList.resetContacts();
            }
            break;
        case 106:
            // Connects first if offline. The text after the first tab is shown, and the whole
            // param is sent as the connect data.
            if (!isConnected()) {
                connect();
            }
            parent.addText('<', param.substring(param.indexOf('\t') + 1));
            send(new ProtocolCommand(ProtocolCommand.CONNECT, param));
            break;
        case 107:
            send(new ProtocolCommand(ProtocolCommand.DISCONNECT, parent.contact.phoneNo));
            chatView.updateChatState(21, parent);
            parent.contact.saveConversation();
            chatView.updateTabCommands();
            break;
        case 110:
            // Typing notices go only to tabs that are connected.
            if (parent != null && parent.isConnected()) {
                send(new ProtocolCommand(ProtocolCommand.ISTYPING, parent.contact.phoneNo + '\t' + param));
            }
            break;
        case 109:
            if (parent != null) {
                browser = new BrowserUi(this, UiTexts.getText("Attach"), 0, null, parent);
                browser.refresh();
                showDisplayable(browser, false);
            }
            break;
        case 116:
            // The file name follows the first '|'. Pictures (kind 1) are announced as THUMB; the
            // url comes from attachments.
            String name = param.substring(param.indexOf('|') + 1);
            parent.setStatus(1, false);
            send(new ProtocolCommand(BrowserUi.getKind(name) == 1 ? ProtocolCommand.ATTACHMENTNAME_THUMB : ProtocolCommand.ATTACHMENTNAME,
                    parent.contact.phoneNo + '\t' + name + '\t' + ((Attachment) attachments.get(name)).url));
            break;
        case 117:
            Vector parts = Util.split(param == null ? "" : param, '|');
            // More than three '|' fields: the first is a thumbnail path and the second the
            // original url. One to three fields: the first is the saved file name.
            if (parts.size() > 3) {
                originalUrl = (String) parts.elementAt(1);
                imageView.startThumbnail((String) parts.elementAt(0));
            } else if (parts.size() > 0) {
                parent.addText('+', UiTexts.getTextWith("Saved", "%FILE%", (String) parts.elementAt(0)));
                parent.setStatus(2, false);
                showTabs();
            } else {
                showTabs();
            }
            break;
        case 118:
            Attachment file = parent.attachment.file;
            // The thumbnail is a square two thirds of the view width, e.g. 240 gives 160 by 160.
            int size = chatView.getWidth() * 2 / 3;
            // For pictures, the image view is shown before the receive starts; other kinds are
            // only received.
            if (BrowserUi.getKind(param) == 1) {
                imageView = new ImageViewCanvas(this, true, parent);
                showDisplayable(imageView, false);
            }
            new AttachmentHandler(this, true, parent).startReceive(file.name, file.url, size, size);
            break;
        case 119:
            // The full file is saved in the media folder for its kind, chosen by resolvePath from
            // the url's extension.
            imageView.startDownload(originalUrl, BrowserUi.resolvePath(originalUrl));
            break;
        case 120:
            parent.addText('+', UiTexts.getTextWith("Saved", "%FILE%", param.substring(0, param.indexOf('|'))));
            break;
        case 121:
            showTabs();
            break;
        case 132:
            // The camera screen is shown before startCamera, so an IllegalStateException leads to
            // an error alert over it.
            try {
                CameraCanvas camera = new CameraCanvas(this, null, parent);
                showDisplayable(camera, false);
                camera.startCamera();
            } catch (IllegalStateException ex) {
                showAlert(UiTexts.getText("Error in camera..."));
            }
            break;
        case 133:
            upload(parent, CameraCanvas.getStoragePath(), param);
            showTabs();
            break;
        case 138:
            parent.setStatus(1, false);
            parent.addText('+', UiTexts.getTextWith("SendFailed", "%FILE%", param));
            break;
        case 111:
            try {
                // Asks the platform to open the UpdateURL value; a failure is only logged.
                platformRequest(ConfigStore.getValue("UpdateURL"));
            } catch (Exception ex) {
                Util.log("SERC_IM update", ex);
            }
            break;
        case 112:
            showTabs();
            break;
        case 113:
            showDisplayable(new MessageForm(this, 112, UiTexts.getText("Help"), UiTexts.getText("HelpMessage"), 0), false);
            break;
        case 114:
            showDisplayable(new MessageForm(this, 112, UiTexts.getText("About"), UiTexts.getText("Instant Messaging"), 2,
                    UiTexts.getTextWith("AboutMessage", "%VERSION%", getAppProperty("MIDlet-Version")), 2), false);
            break;
        case 127:
            closeConnection();
            break;
        case 128:
            chatView.refreshDisplay(false);
            break;
        case 129:
            chatView.switchDisplay();
            show(chatView.getMainDisplayable());
            break;
        case 130:
            showDisplayable(new ConfigDialog(this, UiTexts.getText("Settings")), false);
            break;
        case 136:
            // A connected tab is first disconnected through event 107, which also saves the
            // conversation; otherwise it is only saved. The tab is then removed.
            if (parent.isConnected()) {
                handleCommand(107, null, parent);
            } else if (parent.contact != null) {
                parent.contact.saveConversation();
            }
            chatView.removeChat(parent);
            break;
        case 131:
            // Setting a null current screen lets the platform move the MIDlet to the background.
            show(null);
            break;
        case 999:
            Util.dumpLog();
            break;
        }
    }

    public void showScreen(String title, ChatTab page, Callback callback) {
        chatView.setTitle(title);
        chatView.setCurrentTab(chatView.tabs.indexOfTab(page));
    }

    public void showAlert(String alert) {
        // The alert is shown over the last shown screen, which returns when the alert is
        // dismissed.
        display.setCurrent(new Alert(null, alert, null, AlertType.ERROR), shown);
    }

    public void markActivity(boolean active) {
        lightTimer.markActivity();
    }

    public void focusItem(Item item) {
        display.setCurrentItem(item);
    }

    public void removeItem(Item item) {
    }

    public void showProgress(int percent, int kind, ChatTab page, String name) {
        Attachment file = (Attachment) attachments.get(name);
        if (file != null) {
            file.progress = percent;
        }
        // Upload-type kinds set flag 1 and kind 0 sets flag 2. The flag stays on below 100
        // percent, e.g. 40 keeps it on and 100 clears it.
        page.setStatus(kind == 0 ? 2 : 1, percent < 100);
        chatView.tabs.repaintTab(page);
    }

    /** Goes back to the screen before; with consume the screen is only taken. */
    public Displayable goBack(boolean consume) {
        // With consume, the caller gets the previous screen without it being shown.
        if (!consume) {
            show(previous);
        }
        return previous;
    }

    public Displayable getCurrentScreen() {
        return shown;
    }

    /** Shows the screen, keeping the current one to go back to unless consume. */
    public void showDisplayable(Displayable displayable, boolean consume) {
        // With consume, previous is left as it was, so goBack skips the current screen.
        if (!consume) {
            previous = shown;
        }
        show(displayable);
    }

    public void showContact(ContactInfo contact, ChatTab parent) {
        parent.showHistory(contact);
        showTabs();
    }
}
