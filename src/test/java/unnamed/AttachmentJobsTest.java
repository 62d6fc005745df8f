package unnamed;

import static org.junit.Assert.*;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Attachments and the camera, through SERC_IM, the server stand-in and its file service. */
public class AttachmentJobsTest {
    static SERC_IM im;
    static byte[] picture;

    @BeforeClass
    public static void start() throws Exception {
        // The program instance is shared by every test in the class; the skin's splash PNG serves
        // as upload and download content.
        im = Support.start();
        InputStream in = AttachmentJobsTest.class.getResourceAsStream("/skins/splash.png");
        picture = new byte[in.available()];
        in.read(picture);
        in.close();
    }

    static void store(File file, byte[] data) throws Exception {
        // Parent folders are created first so a path several folders deep can be written into an
        // empty file tree.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** A screen host that keeps the commands given to it ("event param"); showing progress cuts the file, if given, to 10240 bytes. */
    static ScreenHost host(final Vector commands, final File cut) {
        return (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(), new Class[] {ScreenHost.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getName().equals("handleCommand")) {
                    commands.addElement(args[0] + " " + args[1]);
                } else if (method.getName().equals("showProgress") && cut != null) {
                    RandomAccessFile file = new RandomAccessFile(cut, "rw");
                    file.setLength(10240);
                    file.close();
                }
                // Methods returning a primitive boolean get FALSE because a null return from a
                // proxy handler can't be unboxed into a primitive and would throw; all other
                // methods get null.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    /** A download listener that keeps the events. */
    static DownloadListener recorder(final Vector events) {
        return new DownloadListener() {
            public void onDownloadEvent(int event, int value) {
                // Only the event number is kept, so a test can compare the whole sequence through
                // Vector.toString, e.g. "[1, 2, 4, 4, 4]".
                events.addElement(new Integer(event));
            }
        };
    }

    static void awaitSome(final Vector v) throws Exception {
        // Polls through Support.await until another thread has added something to the vector.
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !v.isEmpty();
            }
        });
    }

    static ChatTab chatWith(String number) throws Exception {
        // After command 104 the test waits until the selected tab is a chat tab named after the
        // number, and returns that tab.
        im.handleCommand(104, number, null);
        return JobsTest.awaitTab(number);
    }

    @Test
    public void attachedFileIsUploadedAndAnnounced() throws Exception {
        // The picture is placed on the phone under c:/other/ so the file browser can walk to it
        // folder by folder.
        store(new File(Support.FS, "c:/other/Beach Day.png"), picture);
        Peer b = new Peer("+4670000011");
        ChatTab tab = chatWith("+4670000011");
        // Command 109 on the tab shows the file browser; the choices then walk c:/, other/ and
        // finally the file.
        im.handleCommand(109, null, tab);
        BrowserUi browser = (BrowserUi) Support.shown(BrowserUi.class);
        JobsTest.choose(browser, "c:/");
        JobsTest.choose(browser, "other/");
        JobsTest.choose(browser, "Beach Day.png");
        // The peer skips other traffic until the announcement, whose data is the sender, the name
        // as shown and the server folder, separated by tabs.
        String announced = b.expect(ProtocolCommand.ATTACHMENTNAME_THUMB);
        assertTrue(announced.startsWith(Support.ME + "\tBeach Day.png\t"));
        // The folder is the last tab-separated field; the server stores the upload there under the
        // lower-cased name and with the picture's full length.
        String folder = announced.substring(announced.lastIndexOf('\t') + 1);
        assertEquals(picture.length, new File(Support.FILES, folder + "/beach day.png").length());
        // The attachment in the tab's newest bubble must report progress 100 once the upload has
        // finished.
        assertEquals(100, ((Attachment) ((ChatBubble) ((Vector) JobsTest.field(tab, "bubbles")).lastElement()).children.elementAt(0)).progress);
        b.close();
    }

    @Test
    public void receivedPictureIsOpenedAndSaved() throws Exception {
        // The server copy has a lower-case name while the peer announces it in mixed case, so the
        // program must lower-case the name (ω is the lower case of Ω) to find it. The phone copy
        // is deleted so the save below writes a new file.
        store(new File(Support.FILES, "peer/sunset beach \u03c9.png"), picture);
        new File(Support.FS, "c:/sunset beach \u03c9.png").delete();
        Peer b = new Peer("+4670000012");
        b.send(ProtocolCommand.ATTACHMENTNAME_THUMB, Support.ME + "\tSunset Beach \u03a9.png\tpeer");
        final ChatTab tab = JobsTest.awaitTab("+4670000012");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.attachment != null;
            }
        });
        Support.awaitEnded(ContactListTask.class);
        Support.view().openSelected();
        final ImageViewCanvas view = (ImageViewCanvas) Support.shown(ImageViewCanvas.class);
        // Opening the picture counts as done once the viewer holds a thumbnail.
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                return JobsTest.field(view, "thumbnail") != null;
            }
        });
        // The memory card root is set only around the save command so the file lands in c:/, and
        // it is cleared right after so later tests don't see the property.
        System.setProperty("fileconn.dir.memorycard", "file:///c:/");
        im.handleCommand(119, null, tab);
        System.clearProperty("fileconn.dir.memorycard");
        // The save is reported in the tab's latest info bubble of type '+', holding the target
        // URL.
        assertEquals("Saved file:///c:/sunset beach \u03c9.png", ChatJobsTest.last(tab, '+').join(""));
        assertEquals(picture.length, new File(Support.FS, "c:/sunset beach \u03c9.png").length());
        im.handleCommand(121, null, tab);
        Support.awaitTabs();
        b.close();

        Vector commands = new Vector();
        // With the recording host, receiving the same announcement sends the host a command whose
        // URL lies under /thumbs/peer/, uses the lower-cased name and encodes spaces as %20; the
        // non-ASCII tail is not compared.
        new AttachmentHandler(host(commands, null), false, tab).startReceive("Sunset Beach \u03a9.png", "peer", 80, 80);
        awaitSome(commands);
        assertTrue((String) commands.elementAt(0), ((String) commands.elementAt(0)).startsWith("117 http://127.0.0.1:5080/thumbs/peer/sunset%20beach%20"));
    }

    @Test
    public void failedPictureDownloadIsShown() throws Exception {
        ChatTab tab = chatWith("+4670000015");
        ImageViewCanvas view = new ImageViewCanvas(im, true, tab);
        im.showDisplayable(view, false);
        Support.shown(ImageViewCanvas.class);
        // Pending repaints are served first so that only a repaint caused by the event below is
        // recorded.
        view.serviceRepaints();
        final Vector painted = new Vector();
        DisplayRepaintListener listener = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                painted.addElement(image);
            }
        };
        // The emulator's display component is reached through the device display's private context
        // field so repaints can be listened to.
        DisplayComponent screen = ((EmulatorContext) JobsTest.field(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent();
        screen.addDisplayRepaintListener(listener);
        // The event must cause a repaint; the listener is removed afterwards so it doesn't outlive
        // the test.
        view.onDownloadEvent(4, 0);
        awaitSome(painted);
        screen.removeDisplayRepaintListener(listener);
        im.handleCommand(112, null, tab);
        Support.awaitTabs();
    }

    @Test
    public void savedConversationsFileIsOpenedIntoTheMediaFolder() throws Exception {
        // The server holds the 10-byte file in folder peer, and the phone copy is deleted so the
        // length check below sees only the new copy.
        store(new File(Support.FILES, "peer/notes.txt"), "some notes".getBytes());
        new File(Support.FS, "c:/other/notes.txt").delete();
        // A stored XML chat log for contact 444 with one incoming bubble whose attachment gives
        // the file name and its server folder.
        Support.write("444.txt", "<?xml version=\"1.0\"?>\n<bubble>\n\t<time>1000</time>\n\t<type>in</type>\n\t<attachment>\n\t\t<name>notes.txt</name>\n"
                + "\t\t<URL>peer</URL>\n\t</attachment>\n</bubble>\n");
        ContactListView list = JobsTest.contacts();
        list.openChatLog(list.getContact("444", null), 0);
        final ChatTab tab = JobsTest.awaitTab("444");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.attachment != null;
            }
        });
        Support.view().openSelected();
        // Opening the attachment saves it into c:/other/ and reports that in an info bubble.
        assertEquals("Saved file:///c:/other/notes.txt", ChatJobsTest.last(tab, '+').join(""));
        assertEquals(10, new File(Support.FS, "c:/other/notes.txt").length());
    }

    @Test
    public void downloadsEndInAFailureOrInTheirFolder() throws Exception {
        // A one-shot server on a free loopback port: it reads the request headers up to the blank
        // line, then promises 10 bytes but sends only 3 and closes, so this download is cut short.
        final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket s = cut.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (in.readLine().length() > 0) {
                    }
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes());
                    s.close();
                } catch (Exception e) {
                }
            }
        }.start();
        Vector events = new Vector();
        new HttpDownload(recorder(events), "http://127.0.0.1:" + cut.getLocalPort() + "/short").run();
        // These two downloads target port 5081 on loopback; together with the short one, they must
        // record exactly the five events asserted below, in that order.
        new HttpDownload(recorder(events), "http://127.0.0.1:5081/none").run();
        new FileHttpDownload(recorder(events), "http://127.0.0.1:5081/none", 2, "file:///c:/other/", "none").run();
        assertEquals("[1, 2, 4, 4, 4]", events.toString());
        cut.close();

        store(new File(Support.FILES, "peer/sub/x.txt"), "some notes".getBytes());
        // The %2F in the last path part reaches the file in the sub folder, and the file download
        // writes it as c:/other/x.txt with all 10 bytes.
        new FileHttpDownload(recorder(events), "http://127.0.0.1:5080/files/peer/sub%2Fx.txt", 2, "file:///c:/other/", "x.txt").run();
        assertEquals(10, new File(Support.FS, "c:/other/x.txt").length());
    }

    @Test
    public void cameraPictureIsSentAsAnAttachment() throws Exception {
        Peer b = new Peer("+4670000014");
        chatWith("+4670000014");
        // The camera command is read from the view's private field and pressed as the user would.
        Command cameraCommand = (Command) JobsTest.field(Support.view(), "cmdCamera");
        Support.press(Support.view(), cameraCommand, null);
        final CameraCanvas camera = (CameraCanvas) Support.shown(CameraCanvas.class);
        // The camera must reach state 2 before capture is pressed and state 3 before send; both
        // are read from its private state field.
        awaitState(camera, 2);
        Support.press(camera, (Command) JobsTest.field(camera, "captureCommand"), camera);
        awaitState(camera, 3);
        Support.press(camera, (Command) JobsTest.field(camera, "sendCommand"), camera);
        String announced = b.expect(ProtocolCommand.ATTACHMENTNAME_THUMB);
        // The announced name is dsc, five digits and .jpg, followed by a numeric server folder.
        assertTrue(announced.matches("\\+4670000001\tdsc\\d{5}\\.jpg\t\\d+"));
        InputStream saved = new FileInputStream(new File(Support.FS, "c:/" + announced.split("\t")[1]));
        // The phone copy under c:/ must begin with 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, saved.read() << 8 | saved.read());
        saved.close();
        b.close();

        // A second camera round is cancelled at state 2, and the tabs must settle afterwards.
        Support.press(Support.view(), cameraCommand, null);
        CameraCanvas again = (CameraCanvas) Support.shown(CameraCanvas.class);
        awaitState(again, 2);
        Support.press(again, (Command) JobsTest.field(again, "cancelCommand"), again);
        Support.awaitTabs();
    }

    static void awaitState(final CameraCanvas camera, final int state) throws Exception {
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) JobsTest.field(camera, "state")).intValue() == state;
            }
        });
    }

    @Test
    public void uploadStopsOnSizeAndMissingFile() throws Exception {
        store(new File(Support.FS, "c:/other/big.png"), picture);
        HttpUploader uploader = new HttpUploader();
        // With 10 in the sixth argument the picture upload returns -1, as does a file that isn't
        // there; with 0 in that argument the same picture uploads with a positive result.
        assertEquals(-1, uploader.upload(null, Settings.getUploadUrl(), "big.png", "file:///c:/other/", "x", 10, 0));
        assertEquals(-1, uploader.upload(null, Settings.getUploadUrl(), "none.png", "file:///c:/other/", "x", 0, 0));
        assertTrue(uploader.upload(null, Settings.getUploadUrl(), "big.png", "file:///c:/other/", "x", 0, 0) > 0);

        File cut = new File(Support.FS, "c:/other/cut.bin");
        // A 30000-byte file whose host cuts it to 10240 bytes when progress is shown.
        store(cut, new byte[30000]);
        Vector commands = new Vector();
        AttachmentHandler handler = new AttachmentHandler(host(commands, cut), true, null);
        handler.setUpload("file:///c:/other/", "cut.bin", "x");
        handler.acceptUpload(true);
        awaitSome(commands);
        // The host's first command carries the folder and the name joined by '|'.
        assertEquals("116 file:///c:/other/|cut.bin", commands.elementAt(0));
        // The server copy has the cut length, so the file is read only after progress has been
        // shown.
        assertEquals(10240, new File(Support.FILES, "x/cut.bin").length());
    }

    @Test
    public void describeMessageCountsPicturesAndFiles() {
        // Names are separated by '|'; one picture, one non-picture, two pictures and a mix each
        // yield a different text.
        assertEquals(UiTexts.getText("SMStextPersonalWithPicture"), Attachment.describeMessage("a.jpg", false));
        assertEquals(UiTexts.getText("SMStextPersonalWithFileOffline"), Attachment.describeMessage("a.txt", true));
        assertEquals(UiTexts.getText("SMStextPersonalWithPictures"), Attachment.describeMessage("a.jpg|b.png", true));
        assertEquals(UiTexts.getText("SMStextPersonalWithFiles"), Attachment.describeMessage("a.jpg|b.txt", false));
    }
}
