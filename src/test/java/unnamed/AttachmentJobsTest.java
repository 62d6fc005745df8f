package unnamed;

import static org.junit.Assert.*;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Attachments and the camera, through SERC_IM, the server stand-in and its file service. */
public class AttachmentJobsTest {
    static SERC_IM im;
    static byte[] picture;

    @BeforeClass
    public static void start() throws Exception {
        im = Support.start();
        InputStream in = AttachmentJobsTest.class.getResourceAsStream("/skins/splash.png");
        picture = new byte[in.available()];
        in.read(picture);
        in.close();
    }

    static void store(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static ChatTab chatWith(String number) throws Exception {
        im.handleCommand(104, number, null);
        return JobsTest.awaitTab(number);
    }

    @Test
    public void attachedFileIsUploadedAndAnnounced() throws Exception {
        store(new File(Support.FS, "c:/other/pic.png"), picture);
        Peer b = new Peer("+4670000011");
        ChatTab tab = chatWith("+4670000011");
        im.handleCommand(109, null, tab);
        BrowserUi browser = (BrowserUi) Support.shown(BrowserUi.class);
        JobsTest.choose(browser, "c:/");
        JobsTest.choose(browser, "other/");
        JobsTest.choose(browser, "pic.png");
        String announced = b.expect(ProtocolCommand.ATTACHMENTNAME_THUMB);
        assertTrue(announced.startsWith(Support.ME + "\tpic.png\t"));
        String folder = announced.substring(announced.lastIndexOf('\t') + 1);
        assertEquals(picture.length, new File(Support.FILES, folder + "/pic.png").length());
        assertEquals(100, ((Attachment) ((ChatBubble) ((Vector) JobsTest.field(tab, "bubbles")).lastElement()).children.elementAt(0)).progress);
        b.close();
    }

    @Test
    public void receivedPictureIsOpenedAndSaved() throws Exception {
        store(new File(Support.FILES, "peer/photo.png"), picture);
        new File(Support.FS, "c:/photo.png").delete();
        Peer b = new Peer("+4670000012");
        b.send(ProtocolCommand.ATTACHMENTNAME_THUMB, Support.ME + "\tphoto.png\tpeer");
        final ChatTab tab = JobsTest.awaitTab("+4670000012");
        Support.await(new Support.Condition() {
            public boolean holds() {
                return tab.attachment != null;
            }
        });
        Support.view().openSelected();
        final ImageViewCanvas view = (ImageViewCanvas) Support.shown(ImageViewCanvas.class);
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                return JobsTest.field(view, "thumbnail") != null;
            }
        });
        im.handleCommand(119, null, tab);
        assertEquals("Saved file:///c:/photo.png", ChatJobsTest.last(tab, '+').join(""));
        assertEquals(picture.length, new File(Support.FS, "c:/photo.png").length());
        im.handleCommand(121, null, tab);
        Support.awaitTabs();
        b.close();
    }

    @Test
    public void receivedFileIsSavedIntoTheMediaFolder() throws Exception {
        store(new File(Support.FILES, "peer/notes.txt"), "some notes".getBytes());
        Peer b = new Peer("+4670000013");
        b.send(ProtocolCommand.ATTACHMENTNAME, Support.ME + "\tnotes.txt\tpeer");
        ChatTab tab = JobsTest.awaitTab("+4670000013");
        ChatJobsTest.last(tab, '>');
        im.handleCommand(118, "notes.txt", tab);
        assertTrue(ChatJobsTest.last(tab, '+').join("").endsWith("notes.txt"));
        File saved = new File(Support.FS, "c:/other/notes.txt");
        byte[] content = new byte[(int) saved.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(saved));
        in.readFully(content);
        in.close();
        assertEquals("some notes", new String(content));
        b.close();
    }

    @Test
    public void cameraPictureIsSentAsAnAttachment() throws Exception {
        Peer b = new Peer("+4670000014");
        ChatTab tab = chatWith("+4670000014");
        im.handleCommand(132, null, tab);
        final CameraCanvas camera = (CameraCanvas) Support.shown(CameraCanvas.class);
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) JobsTest.field(camera, "state")).intValue() == 5;
            }
        });
        camera.setPhotoData(picture);
        camera.onResult(new Integer(2), true);
        assertEquals(3, ((Integer) JobsTest.field(camera, "state")).intValue());
        camera.commandAction((Command) JobsTest.field(camera, "sendCommand"), camera);
        String announced = b.expect(ProtocolCommand.ATTACHMENTNAME_THUMB);
        assertTrue(announced.matches("\\+4670000001\tdsc\\d{5}\\.jpg\t\\d+"));
        b.close();

        im.handleCommand(132, null, tab);
        CameraCanvas again = (CameraCanvas) Support.shown(CameraCanvas.class);
        again.commandAction((Command) JobsTest.field(again, "cancelCommand"), again);
        Support.awaitTabs();
    }

    @Test
    public void uploadStopsOnSizeAndMissingFile() throws Exception {
        store(new File(Support.FS, "c:/other/big.png"), picture);
        HttpUploader uploader = new HttpUploader();
        assertEquals(-1, uploader.upload(null, Settings.getAppName(), "big.png", "file:///c:/other/", "x", 10, 0));
        assertEquals(-1, uploader.upload(null, Settings.getAppName(), "none.png", "file:///c:/other/", "x", 0, 0));
        assertTrue(uploader.upload(null, Settings.getAppName(), "big.png", "file:///c:/other/", "x", 0, 0) > 0);
    }

    @Test
    public void describeMessageCountsPicturesAndFiles() {
        assertEquals(UiTexts.getText("SMStextPersonalWithPicture"), Attachment.describeMessage("a.jpg", false));
        assertEquals(UiTexts.getText("SMStextPersonalWithFileOffline"), Attachment.describeMessage("a.txt", true));
        assertEquals(UiTexts.getText("SMStextPersonalWithPictures"), Attachment.describeMessage("a.jpg|b.png", true));
        assertEquals(UiTexts.getText("SMStextPersonalWithFiles"), Attachment.describeMessage("a.jpg|b.txt", false));
    }
}
