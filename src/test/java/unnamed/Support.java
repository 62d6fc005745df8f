package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets MicroEmulator up without a window and starts SERC IM once for all tests. */
public final class Support {
    public static final File FS = new File("target/me-fs").getAbsoluteFile();
    public static final File IM_DIR = new File(FS, "c:/other/SERC IM");
    public static final String ME = "+4670000001";
    public static final File FILES = new File("target/imserver-files").getAbsoluteFile();
    private static SERC_IM midlet;
    private static ChatView view;

    public static synchronized SERC_IM start() throws Exception {
        // Starts only once. Later calls return the same MIDlet, so all tests share one program and
        // one server.
        if (midlet != null) {
            return midlet;
        }
        // Both folders are emptied so that files from an earlier run are not read.
        delete(FS);
        delete(FILES);
        System.setProperty("microedition.platform", "MicroEmulator-2.0");
        System.setProperty("sms.number", ME);
        File book = new File("target/phonebook.txt");
        java.io.FileOutputStream out = new java.io.FileOutputStream(book);
        out.write("Bob\t+4670000002\n".getBytes("UTF-8"));
        out.close();
        System.setProperty("pim.contacts", book.getAbsolutePath());
        PhoneBookSearcher.setDelayMillis(10);
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        // These ports must match the ones the program and the tests connect to; the SMS test
        // writes to 5060.
        new imserver.ImServer(5050).start();
        new imserver.FileService(5080, FILES.getPath()).start();
        new imserver.SmsHub(5060).start();
        EmulatorContext ctx = new EmulatorContext() {
            // NoUiDisplayComponent lets the emulator run without a window.
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Support.class.getResourceAsStream(n); }
            // Every platform request is refused.
            public boolean platformRequest(String u) { return false; }
        };
        Common c = new Common(ctx);
        // Record stores are kept in memory only, so none survive the JVM.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        rms.init(c);
        c.setRecordStoreManager(rms);
        c.setDevice(DeviceImpl.create(ctx, Support.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        IM_DIR.mkdirs();
        // Files are written before startApp so that the program finds them when it starts.
        write("Contacts.txt", "111\tAnna\t2\t\n222\tBert\t5\t\n333\tCarl\t1\tM\n");
        write("222.txt", "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n<bubble>\n\t<time>1000</time>\n"
                + "\t<type>out</type>\n\t<text>Hello Bert</text>\n</bubble>\n<bubble>\n\t<time>2000</time>\n"
                + "\t<type>in</type>\n\t<text>Hi &amp; welcome</text>\n</bubble>\n");
        write("111.txt", "<Hello Anna\n>Hi there\n>How are you\n");
        Map p = new HashMap();
        // The trailing slash is kept on the root path.
        p.put("fsRoot", FS.getPath() + "/");
        c.registerImplementation("org.microemu.cldc.file.FileSystem", p, true);
        new sms.SmsNetwork().registerImplementation(null);
        midlet = new SERC_IM();
        // The current MIDlet has to be set before startApp, so that Display.getDisplay(midlet)
        // works.
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await(new Condition() {
            public boolean holds() {
                return current() instanceof TabCanvas;
            }
        });
        view = (ChatView) ((TabCanvas) current()).keyHandler;
        // null as the old id means any session id counts.
        awaitRegistered(null);
        return midlet;
    }

    /** Deletes a file or a folder with all it holds, so that each run starts from empty storage. */
    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static void write(String name, String text) throws Exception {
        java.io.FileOutputStream out = new java.io.FileOutputStream(new File(IM_DIR, name));
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    /** The program's ChatView, taken from its tab canvas. */
    public static ChatView view() {
        return view;
    }

    /** Connects the program to the server again, as at its start, once the old connection's reader has ended. */
    public static void reconnect() throws Exception {
        // Waits for the old reader to end first, so that its ending cannot run once the new
        // connection exists.
        awaitEnded(SocketReader.class);
        String session = Settings.getSessionId();
        call("connect");
        // Passing the old id means a new session id is required.
        awaitRegistered(session);
    }

    /** Waits until no thread runs the class's code: a closed connection's reader (its onFinished done), a contact list task. */
    static void awaitEnded(final Class code) throws Exception {
        await(new Condition() {
            public boolean holds() {
                // Eight spare slots leave room for threads started meanwhile, since enumerate
                // silently drops any that do not fit.
                Thread[] threads = new Thread[Thread.activeCount() + 8];
                for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
                    StackTraceElement[] frames = threads[i].getStackTrace();
                    for (int j = 0; j < frames.length; j++) {
                        if (frames[j].getClassName().equals(code.getName())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /** Waits until the server answered the registration with a session id other than the old one, and the program's
     * request of the session's parameters that this answer starts is answered too. */
    static void awaitRegistered(final String old) throws Exception {
        await(new Condition() {
            public boolean holds() {
                String session = Settings.getSessionId();
                // -1 matches no id, so this checks only for a pending SessionParameterHandler.
                return session != null && !session.equals(old) && scheduled(-1, SessionParameterHandler.class) == null;
            }
        });
    }

    /** Gives the command to the screen's listener on the phone's event thread, as the phone does, and waits until it is handled. */
    static void press(final CommandListener listener, final Command command, final Displayable screen) throws Exception {
        final Vector handled = new Vector();
        // The action runs on the event thread, as in the phone. A throw there does not reach the
        // test.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    listener.commandAction(command, screen);
                } finally {
                    // Marked in finally so that a throwing action does not leave the wait to time
                    // out.
                    handled.addElement(command);
                }
            }
        });
        await(new Condition() {
            public boolean holds() {
                return !handled.isEmpty();
            }
        });
    }

    /** Calls one of the program's own methods without arguments (closeConnection: as a network that drops it). */
    static void call(String name) throws Exception {
        java.lang.reflect.Method method = SERC_IM.class.getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        method.invoke(midlet, new Object[0]);
    }

    /** The scheduled entry with the id, or else one whose listener is of the kind (if given); null when there is none. */
    static TimerEntry scheduled(int id, Class kind) {
        Vector entries = TimerScheduler.getEntries(TimerScheduler.getInstance());
        // Locks the Vector the scheduler changes, so it cannot change while this loop reads it.
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                TimerEntry entry = (TimerEntry) entries.elementAt(i);
                // && binds tighter than ||: a matching id, or a non-null kind whose listener
                // matches.
                if (TimerEntry.getId(entry) == id || kind != null && kind.isInstance(TimerEntry.getListener(entry))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Times the entry out now, as TimerScheduler's timer does when no confirmation came in time. */
    static void timeOut(TimerEntry entry) {
        // Runs the timer task on the caller's thread, without waiting for its delay.
        TimerEntry.getTask(entry).run();
    }

    /** Waits until the condition holds, polling the emulator's event queue. */
    public static void await(Condition condition) throws Exception {
        // Gives up after 10 s, checking every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // AssertionError makes the test fail instead of erroring out.
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a screen of the kind is shown, and returns it. */
    public static Displayable shown(final Class kind) throws Exception {
        await(new Condition() {
            public boolean holds() {
                return kind.isInstance(current());
            }
        });
        return current();
    }

    /** Waits until the tabs are shown again. */
    public static void awaitTabs() throws Exception {
        await(new Condition() {
            public boolean holds() {
                return current() == view.getMainDisplayable();
            }
        });
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
