/*
 * Plays a single ringer sound through the MIDP media API, keeping at most one Player open at a
 * time. open first releases any current player. It then builds a new one, either from a class
 * resource (for paths starting with "resource:") or from a locator string, and realizes and
 * prefetches it at full volume. play starts it only after open has succeeded. The player is closed
 * through the playerUpdate callback when playback reaches its end, or by stop on demand; both
 * reset state to 0, so each play needs a fresh open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer 
implements PlayerListener {
    
    /**
     * Kept in step with player: it is nonzero only while player is non-null, and 1 is set only
     * once realize and prefetch have both succeeded.
     */
    private int state;
    // 0 = stopped
    // 1 = realized
    // 2 = playing
    
    private Player player;
    
    public AudioPlayer() {
        this.state = 0;
        this.player = null;
    }
    
    public void open(String ringerPath) {
        
        stop();

        if (ringerPath.startsWith("resource:")) {
            
            InputStream is = null;
            // The resource name is everything from the first '/', so "resource:/snd/ring.mid"
            // loads "/snd/ring.mid". The content type comes from the lowercased extension, and an
            // unmatched extension leaves player null.
            try {
                is = getClass().getResourceAsStream(
                        ringerPath.substring(ringerPath.indexOf('/')));
                String lcPath = ringerPath.toLowerCase();

                if (lcPath.endsWith(".mid")) {
                    player = Manager.createPlayer(is, "audio/midi");
                } else if (lcPath.endsWith(".mp3")) {
                    player = Manager.createPlayer(is, "audio/mpeg");
                } else if (lcPath.endsWith(".wav")) {
                    player = Manager.createPlayer(is, "audio/x-wav");
                } else if (lcPath.endsWith(".au")) {
                    player = Manager.createPlayer(is, "audio/basic");
                }
            } catch (IOException ioe) {
                Util.log("Error opening audio file", ioe);
            } catch (MediaException me) {
                Util.log("Error opening audio file", me);
            } catch (Exception exc) {
                Util.log("Error opening audio file", exc);
            }
            // The stream is closed only when no player was created from it; once a player holds
            // it, the stream is left alone.
            if (player == null && is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            
        } else {
            try {
                player = Manager.createPlayer(ringerPath);
            } catch (IOException ioe) {
                Util.log("Error opening audio file", ioe);
            } catch (MediaException me) {
                Util.log("Error opening audio file", me);
            }
        }
        
        
        // A failure in realize or prefetch is logged but leaves player set with state still 0, so
        // play will not start it.
        if (player != null) {
            try {
                player.addPlayerListener(this);
                player.realize();
                VolumeControl vc = (VolumeControl)
                ((Controllable)player).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(100);
                }
                player.prefetch();
                state = 1;
            } catch (MediaException me) {
                Util.log("Error opening audio file", me);
            }
        }
        
        
    }
    
    public void play() {
        Util.log("AudioPlayer.play");
        // Starting is allowed only from state 1, so a second play while already playing does
        // nothing.
        if ((player != null) && (state == 1)) {
            try {
                player.start();
                state = 2;
                Util.log("Player started");
            } catch (MediaException me) {
                Util.log("Error starting player", me);
            }
        }
    }
    
    public void stop() {
        if (player != null) {
            try {
                // Errors from stop are ignored so that the player is still closed and released
                // below.
                player.stop();
            } catch (MediaException me) {
            }
            
            player.close();
            player = null;       
            state = 0;
        }        
    }
    
    public void playerUpdate(
            Player player,
            String event,
            Object eventData) {
        
        // Closes the player passed in with the event, then clears the field, so the next play
        // needs a new open.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            player.close();
            this.player = null;
            this.state = 0;
        }
        
        
    }
}
