/*
 * Wraps the camera in a capture player and runs the two slow steps on a new thread each, both
 * finishing in listener.onResult(param, ok) with ok false if any step threw. open builds the
 * player and the VideoControl that draws onto the canvas, and capture reads from that same
 * control, so capture needs a successful open first. start, stop and close act at once on the
 * caller's thread. The expected order is open, then start to show the view, then capture, which
 * also stops it, and close at the end to release the player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera: a capture player shown on the CameraCanvas. open and capture run on their own thread and answer
 * with CameraCanvas.onResult(param, success); a snapshot is handed over with setPhotoData first. Where
 * Manager.createPlayer answers null (MicroEmulator's own Manager) open fails and the canvas shows its error.
 */
public final class Viewfinder implements Runnable {
    private CameraCanvas listener;
    private SnapshotSettings settings;
    private Player player;
    private VideoControl video;
    private CameraCanvas canvas;
    /**
     * Returned unchanged to onResult; each open or capture replaces it.
     */
    private Object param;
    /**
     * Set before the thread starts, so run takes the branch for the call that started it.
     */
    private boolean snapshot;

    public Viewfinder(CameraCanvas listener, SnapshotSettings settings) {
        this.listener = listener;
        this.settings = settings;
    }

    public final void open(Object param, CameraCanvas canvas) {
        this.param = param;
        this.canvas = canvas;
        snapshot = false;
        new Thread(this).start();
    }

    public final void capture(Object param) {
        this.param = param;
        snapshot = true;
        new Thread(this).start();
    }

    public final void run() {
        boolean ok = false;
        try {
            if (snapshot) {
                // Without an earlier successful open, video is null; the NullPointerException is
                // caught below and the result is false.
                listener.setPhotoData(video.getSnapshot(settings.encoding));
                // Hides and stops the view before the result goes out; the player stays open until
                // close.
                stop(null);
            } else {
                player = Manager.createPlayer("capture://video");
                player.realize();
                video = (VideoControl) player.getControl("VideoControl");
                video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                video.setDisplayLocation(0, 0);
                // The video fills the whole canvas from its top-left corner.
                video.setDisplaySize(canvas.getWidth(), canvas.getHeight());
            }
            ok = true;
        } catch (Exception e) {
            Util.log("Viewfinder.run", e);
        }
        // Reached on success and on failure alike.
        listener.onResult(param, ok);
    }

    public final void start(Object param) {
        try {
            // Failures here are only logged, so the caller gets no result.
            player.start();
            video.setVisible(true);
        } catch (Exception e) {
            Util.log("Viewfinder.start", e);
        }
    }

    public final void stop(Object param) {
        // player is null before open and after close.
        if (player != null) {
            try {
                video.setVisible(false);
                player.stop();
            } catch (Exception e) {
                Util.log("Viewfinder.stop", e);
            }
        }
    }

    public final void close(Object param) {
        if (player != null) {
            player.close();
            // Clearing the field makes a later stop or close do nothing.
            player = null;
        }
    }
}
