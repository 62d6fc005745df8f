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
    private SERC_IM smsServer;
    private ChatTab callback;

    public final void send(String number, String message, SERC_IM server, ChatTab callback, int delay) {
        this.number = number;
        text = message;
        smsServer = server;
        this.delay = delay;
        this.callback = callback;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        if (delay >= 0) {
            try {
                Thread.currentThread();
                Thread.sleep(this.delay);
            }
            catch (Exception exception) {}
        }
        int tries = 0;
        do {
            if (!SmsNotifier.sendSms(this.number, this.text)) continue;
            this.smsServer.onSmsSent(this.text, this.number, this.callback, true);
            return;
        } while (++tries <= 3);
        this.smsServer.onSmsSent(this.text, this.number, this.callback, false);
    }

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
