package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The file chooser: lists the folders (names ending in '/') and the files of one kind (mode: 1 pictures, 2 sounds,
 * 0 all) through a FileBrowser, with thumbnails read by a FileThumbnail. It reports the chosen file name to its
 * handler with onEvent(1, name, tab) (the folder is getCurrentPath()), and onEvent(0, null, tab) on Back from the
 * roots. getKind gives a name's kind from its extension (1 picture, 2 sound, 0 other), resolvePath the media folder
 * for a file of that name.
 */
public final class BrowserUi extends List implements CommandListener {
    private EventHandler handler;
    private int mode;
    private ChatTab tab;
    private FileBrowser browser;
    private FileThumbnail thumbnails;
    private Command backCommand;

    public BrowserUi(EventHandler handler, String title, int mode, String path, ChatTab tab) {
        super(title, List.IMPLICIT);
        this.handler = handler;
        this.mode = mode;
        this.tab = tab;
        browser = new FileBrowser(this);
        browser.setPath(path);
        thumbnails = new FileThumbnail(this);
        backCommand = new Command(UiTexts.getText("Back"), Command.BACK, 1);
        addCommand(backCommand);
        setSelectCommand(new Command(UiTexts.getText("Select"), Command.ITEM, 1));
        setCommandListener(this);
    }

    public final void refresh() {
        browser.startListing();
    }

    public final String getCurrentPath() {
        return browser.currentPath;
    }

    public final synchronized void showFiles(Enumeration files) {
        deleteAll();
        while (files != null && files.hasMoreElements()) {
            String name = (String) files.nextElement();
            int kind = getKind(name);
            if (name.endsWith("/") || mode == 0 || kind == mode) {
                append(name, null);
                if (kind != 0) {
                    thumbnails.enqueue(browser.currentPath, name);
                }
            }
        }
    }

    public final synchronized void setThumbnail(String name, Image image) {
        for (int i = 0; i < size(); i++) {
            if (getString(i).equals(name)) {
                set(i, name, image);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (browser.isRoot()) {
                handler.onEvent(0, null, tab);
                return;
            }
            browser.goUp();
        } else if (size() > 0) {
            String name = getString(getSelectedIndex());
            if (!name.endsWith("/")) {
                handler.onEvent(1, name, tab);
                return;
            }
            browser.enterDirectory(name);
        }
        refresh();
    }

    public static int getKind(String path) {
        String ext = " " + path.substring(path.lastIndexOf('.') + 1).toLowerCase() + " ";
        if (" jpg jpeg png gif bmp ".indexOf(ext) >= 0) {
            return 1;
        }
        return " mp3 wav mid midi amr aac m4a ".indexOf(ext) >= 0 ? 2 : 0;
    }

    public static String resolvePath(String name) {
        return MediaDirs.getMediaDir(getKind(name));
    }
}
