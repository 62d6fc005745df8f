/*
 * Stand-in for the phone network's SMS (MicroEmulator's jsr-120 "sms" connection is empty): enabled with the
 * emulator's option --impl sms.SmsNetwork, it opens the sms:// MessageConnections and carries their text messages
 * over TCP to imserver.SmsHub (system property sms.hub, default 127.0.0.1:5060) under this phone's number
 * (system property sms.number). Hub lines: "to TAB port TAB text" out, "from TAB port TAB time TAB text" in,
 * the text URL-encoded.
 */
package sms;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsNetwork implements ImplementationInitialization, ConnectorDelegate, Runnable {
    private final Vector inbox = new Vector();
    private Writer out;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        Thread t = new Thread(this, "SmsNetwork");
        t.setDaemon(true);
        t.start();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Keeps the link to the hub, reconnecting every 2 s, and puts what arrives in the inbox. */
    public void run() {
        String hub = System.getProperty("sms.hub", "127.0.0.1:5060");
        int colon = hub.lastIndexOf(':');
        while (true) {
            try {
                Socket s = new Socket(hub.substring(0, colon), Integer.parseInt(hub.substring(colon + 1)));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                w.write(System.getProperty("sms.number") + "\n");
                w.flush();
                synchronized (this) {
                    out = w;
                }
                System.out.println("SMS network: " + System.getProperty("sms.number") + " at " + hub);
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (inbox) {
                        inbox.addElement(line.split("\t", -1));
                        inbox.notifyAll();
                    }
                }
                s.close();
            } catch (IOException e) {
                // hub not there (yet)
            }
            synchronized (this) {
                out = null;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void send(Message m) throws IOException {
        if (out == null) {
            throw new IOException("no SMS network");
        }
        String[] to = parse(m.getAddress());
        out.write(to[0] + "\t" + to[1] + "\t" + URLEncoder.encode(((TextMessage) m).getPayloadText(), "UTF-8") + "\n");
        out.flush();
    }

    Message receive(SmsConnection c) throws IOException {
        synchronized (inbox) {
            while (!c.closed) {
                for (int i = 0; i < inbox.size(); i++) {
                    String[] f = (String[]) inbox.elementAt(i);
                    if (f[1].equals(c.port)) {
                        inbox.removeElementAt(i);
                        return new SmsText("sms://" + f[0], URLDecoder.decode(f[3], "UTF-8"),
                                new Date(Long.parseLong(f[2])));
                    }
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
        throw new InterruptedIOException("closed");
    }

    /** "sms://NUMBER:PORT" as { NUMBER, PORT } (NUMBER empty for a server connection). */
    static String[] parse(String url) {
        int c = url.indexOf(':', 6);
        return new String[] { url.substring(6, c < 0 ? url.length() : c), c < 0 ? "" : url.substring(c + 1) };
    }

    public Connection open(String name) {
        return new SmsConnection(this, name);
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("not a stream: " + name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("not a stream: " + name);
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("not a stream: " + name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("not a stream: " + name);
    }

    /** "sms://NUMBER:PORT" sends to that phone and port; "sms://:PORT" receives what arrives for PORT. */
    static class SmsConnection implements MessageConnection {
        private final SmsNetwork network;
        private final String url;
        final String port;
        boolean closed;

        SmsConnection(SmsNetwork network, String url) {
            this.network = network;
            this.url = url;
            port = parse(url)[1];
        }

        public Message newMessage(String type) {
            return newMessage(type, url);
        }

        public Message newMessage(String type, String address) {
            // Only text messages are made in this stub; JSR-120 also accepts binary messages, and
            // throws only for a type it does not know.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException(type);
            }
            return new SmsText(address, null, null);
        }

        /**
         * Always 1 here, whatever the length of the text; a JSR-120 MessageConnection returns the
         * number of segments the message needs.
         */
        public int numberOfSegments(Message m) {
            return 1;
        }

        public void send(Message m) throws IOException {
            network.send(m);
        }

        public Message receive() throws IOException {
            return network.receive(this);
        }

        public void setMessageListener(MessageListener l) throws IOException {
            // Always throws here; in JSR-120 a server connection accepts a listener that is
            // notified as messages arrive.
            throw new IOException("no listeners");
        }

        public void close() {
            synchronized (network.inbox) {
                closed = true;
                network.inbox.notifyAll();
            }
        }
    }

    static class SmsText implements TextMessage {
        private String address;
        private String text;
        private final Date time;

        SmsText(String address, String text, Date time) {
            this.address = address;
            this.text = text;
            this.time = time;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
