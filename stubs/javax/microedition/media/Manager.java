/*
 * Stand-in for the phone's media devices (JSR-135 Manager), with only what AudioPlayer and Viewfinder call.
 * MicroEmulator's own Manager answers null to createPlayer(String); this one shadows it when the class folder
 * comes before MicroEmulator's jars on the class path (run-phone.sh, Maven's tests). "capture://video" gives the
 * camera: a player with the VideoControl whose snapshot is a picture made at that moment (the time on a plain
 * background, the size the viewfinder was given) in the encoding asked for (jpeg or png). Any other locator or
 * stream gives a silent player, standing in for the speaker.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return new Device("capture://video".equals(locator));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new Device(false);
    }

    static final class Device implements Player, VideoControl {
        private boolean camera;
        private int state = UNREALIZED, width = 160, height = 120;

        Device(boolean camera) {
            this.camera = camera;
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
            state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return camera ? "video/x-capture" : "audio/x-wav";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return camera ? new Control[] {this} : new Control[0];
        }

        public Control getControl(String type) {
            return camera && type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setVisible(boolean visible) {
        }

        /** The picture: the time drawn on a plain background, as "encoding=jpeg" or "encoding=png" (the default). */
        public byte[] getSnapshot(String imageType) throws MediaException {
            String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1);
            if (format.indexOf('&') >= 0) {
                format = format.substring(0, format.indexOf('&'));
            }
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(new Color(0x5080B0));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, width / 6));
            g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), width / 12, height / 2);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(picture, format, out)) {
                    throw new MediaException("unsupported encoding " + imageType);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }
}
