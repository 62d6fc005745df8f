/*
 * Listens on SMS port 4688 on its own thread and passes each received text message to the IM
 * object's onMessageReceived; binary messages are only logged. The connection is opened in the
 * constructor and closed when the receive loop ends.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsReceiver
implements Runnable {
    public SERC_IM im;
    public MessageConnection connection;
    public boolean running;

    public SmsReceiver(SERC_IM im) {
        this.im = im;
        // If opening fails, connection stays null and run returns at once.
        try {
            connection = (MessageConnection)Connector.open("sms://:4688");
        }
        catch (Throwable t) {
            Util.log("Failed opening server MessageConnection");
        }
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        // receive blocks, so clearing running takes effect only after the next message or error
        // arrives.
        while (running && connection != null) {
            Message o = null;
            try {
                Util.log("Waiting for sms");
                o = connection.receive();
            }
            catch (Throwable t) {
                Util.log("Exception while receiving sms");
                // the connection is broken or closed: stop receiving
                running = false;
            }
            if (o == null) continue;
            Util.log("Got sms");
            this.handleMessage(o);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception exception) {
        }
    }

    private void handleMessage(Message m) {
        if (m instanceof TextMessage) {
            // Passes the payload text, the sender address and the message timestamp, always with 1
            // as the first argument.
            im.onMessageReceived(1,
                    ((TextMessage)m).getPayloadText(),
                    m.getAddress(),
                    m.getTimestamp());
        } else {
            Util.log("BinaryMessage received");
        }
    }
}
