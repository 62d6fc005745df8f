package com.sonyericsson.serc.apps.im;

import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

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
public final class SERC_IM extends MIDlet implements ScreenHost, StatusListener, SendMedia {
    public static boolean webJoined;
    private static SERC_IM instance;
    private static boolean fileSystem;
    private static boolean consoleLog;

    private Display display;
    private ChatView chatView;
    private ContactList2 contactList;
    private PopUp popUp;
    private DisplayLightTimer lightTimer;
    private Displayable previous;
    private Displayable shown;
    private StreamConnection connection;
    private OutputStream output;

    /** The running MIDlet. */
    public static SERC_IM c() {
        return instance;
    }

    /** Whether the phone's file system may be used. */
    public static boolean c(boolean useFiles) {
        return useFiles && fileSystem;
    }

    /** Whether log lines also go to the console. */
    public static boolean e() {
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
        fileSystem = System.getProperty("microedition.io.file.FileConnection.version") != null;
        String locale = System.getProperty("microedition.locale");
        UiTexts.loadTexts(this, locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2));
        Settings.setAppInfo(ConfigStore.getValue("UploadURL"), ConfigStore.getValue("DownloadURL"));
        SkinManager.getInstance().showSplashOn(display);
        new Thread() {
            public void run() {
                init();
            }
        }.start();
    }

    private void init() {
        try {
            SkinManager.getInstance().showStartupSplash();
            popUp = PopUp.create();
            contactList = new ContactList2(this, UiTexts.getText("Contacts"));
            chatView = new ChatView(this, true, contactList, popUp, Util.getSharedTimer());
            chatView.setTitle(null);
            chatView.setCurrentTab(0);
            contactList.initContacts();
            lightTimer = new DisplayLightTimer(display);
            showTabs();
            connect();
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
        try {
            if (connection != null) {
                output.close();
                connection.close();
            }
        } catch (Exception ex) {
            Util.log("SERC_IM.closeConnection", ex);
        }
        connection = null;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exit();
    }

    private void exit() {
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

    /** Shows the screen unless it is the one last shown: showing it again would take its focus. */
    private void show(Displayable d) {
        if (d != shown) {
            shown = d;
            display.setCurrent(d);
        }
    }

    public synchronized void send(ProtocolCommand command) {
        try {
            output.write((command.toXml() + "\n").getBytes("UTF-8"));
            output.flush();
        } catch (Exception ex) {
            Util.log("SERC_IM.send " + command, ex);
        }
    }

    public void sendMessage(String message) {
        send(ProtocolCommand.parse(message));
    }

    public void onStatus(String line) {
        Util.log("SERC_IM.onStatus " + line);
    }

    public void onFinished() {
        connection = null;
        chatView.updateChatState(22, null);
    }

    public void onSessionParameters(Object request, Hashtable values) {
    }

    public void onSmsSent(String text, String number, ChatTab chat, boolean sent) {
    }

    public void onMessageReceived(int kind, String text, String address, Date time) {
    }

    /** Opens the contact's chat tab and shows the tabs. */
    public ChatTab a(Contact2 contact) {
        return a(contact, false);
    }

    /** Opens the contact's chat tab; for the reply purpose the tabs are shown by showContact. */
    public ChatTab a(Contact2 contact, boolean reply) {
        ChatTab chat = chatView.openChat(contact);
        if (!reply) {
            showTabs();
        }
        return chat;
    }

    /** The contact list's numbers, for their presence. */
    public void a(String[] numbers) {
    }

    /** The "Enter recipient" row: asks for a number. */
    public void d() {
        showDisplayable(new DialTextBox(this, UiTexts.getText("Enter recipient"), ""), false);
    }

    public boolean isConnected() {
        return connection != null;
    }

    public boolean isRestricted() {
        return false;
    }

    public void handleCommand(int event, String param, ChatTab parent) {
        Util.log("SERC_IM.handleCommand " + event + " " + param);
        switch (event) {
        case 101:
            exit();
            notifyDestroyed();
            break;
        case 104:
            a(contactList.getContact(param, null));
            break;
        case 111:
            try {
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
            chatView.setOffline(false);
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
        case 131:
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
        display.setCurrent(new Alert(null, alert, null, AlertType.ERROR), shown);
    }

    public void setBusy(boolean busy) {
        lightTimer.markActivity();
    }

    public void addItem(Item item) {
        display.setCurrentItem(item);
    }

    public void removeItem(Item item) {
    }

    public void showMenu(int percent, int kind, ChatTab page, String name) {
        page.setStatus(kind == 0 ? 2 : 1, percent < 100);
        chatView.tabs.repaintTab(page);
    }

    /** Goes back to the screen before; with consume the screen is only taken. */
    public Displayable getScreen(boolean consume) {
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
        if (!consume) {
            previous = shown;
        }
        show(displayable);
    }

    public void showContact(Contact2 contact, ChatTab parent) {
        parent.a(contact);
        showTabs();
    }
}
