/*
 * Sends one SMS on a background thread to port 4688 of a given number, optionally after a delay.
 * It retries on failure and reports the outcome through the IM object's onSmsSent callback with a
 * success flag.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsNotifier
implements Runnable {
    public int delay;
    private String number;
    private String text;
    private SERC_IM im;
    private ChatTab chat;

    /**
     * Stores the arguments for run and returns at once; the sending happens on a new thread.
     */
    public final void send(String number, String message, SERC_IM im, ChatTab chat, int delay) {
        this.number = number;
        text = message;
        this.im = im;
        this.delay = delay;
        this.chat = chat;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        // A negative delay skips the wait, and an interrupted sleep is ignored before sending goes
        // ahead.
        if (delay >= 0) {
            try {
                Thread.currentThread();
                Thread.sleep(this.delay);
            }
            catch (Exception exception) {}
        }
        int tries = 0;
        // continue jumps to the loop condition, so with tries counting from 0 the message is tried
        // up to four times in a row, stopping at the first success.
        do {
            if (!SmsNotifier.sendSms(this.number, this.text)) continue;
            this.im.onSmsSent(this.text, this.number, this.chat, true);
            return;
        } while (++tries <= 3);
        this.im.onSmsSent(this.text, this.number, this.chat, false);
    }

    /**
     * Returns true only if opening, building and sending all succeed. Errors while closing are
     * ignored, including the case where the open failed and conn is still null.
     */
    private static boolean sendSms(String phone, String message) {
        javax.wireless.messaging.MessageConnection conn = null;
        try {
            Util.log(new StringBuffer()
                    .append("Sending to sms://")
                    .append(phone)
                    .append(":4688")
                    .toString());
            conn = (MessageConnection) Connector.open(new StringBuffer()
                    .append("sms://")
                    .append(phone)
                    .append(":4688")
                    .toString());
            javax.wireless.messaging.TextMessage msg = (TextMessage)conn.newMessage("text");
            msg.setPayloadText(message);
            conn.send(msg);
        } catch (Exception e) {
            Util.log("Failed opening MessageConnection [NotificationSMS]", e);
            return false;
        } finally {
            try {
                conn.close();
            } catch (Exception _closeEx) {}
        }
        return true;
    }
}
