/*
 * Stand-in for the phone network's SMS centre: each phone (sms.SmsNetwork) connects, sends its number as the first
 * line, then "to TAB port TAB text" lines; the hub delivers "from TAB port TAB time TAB text" to the phone of that
 * number, keeping it until that phone connects, and hands messages to SERVER_NUMBER to ImServer.onSms.
 */
package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

public class SmsHub implements Runnable {
    public static final String SERVER_NUMBER = "5000";
    private final ServerSocket server;
    private final Hashtable phones = new Hashtable();
    private final Hashtable queued = new Hashtable();

    public SmsHub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        Thread t = new Thread(this, "SmsHub");
        t.setDaemon(true);
        t.start();
    }

    /** Accepts one phone, leaves the next to a new thread and serves this one. */
    public void run() {
        Socket s;
        try {
            s = server.accept();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        start();
        String number = null;
        Writer out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            number = in.readLine();
            register(number, out);
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                deliver(f[0], number + "\t" + f[1] + "\t" + System.currentTimeMillis() + "\t" + f[2]);
            }
        } catch (IOException e) {
            // phone gone
        }
        synchronized (this) {
            if (number != null && phones.get(number) == out) {
                phones.remove(number);
            }
        }
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized void register(String number, Writer out) {
        System.out.println("sms: phone " + number);
        phones.put(number, out);
        Vector q = (Vector) queued.remove(number);
        for (int i = 0; q != null && i < q.size(); i++) {
            deliver(number, (String) q.elementAt(i));
        }
    }

    private synchronized void deliver(String to, String line) {
        System.out.println("sms to " + to + ": " + line);
        if (to.equals(SERVER_NUMBER)) {
            String[] f = line.split("\t", -1);
            try {
                ImServer.onSms(f[0], f[1], URLDecoder.decode(f[3], "UTF-8"), Long.parseLong(f[2]));
            } catch (IOException e) {
                // UTF-8 is always there
            }
            return;
        }
        Writer out = (Writer) phones.get(to);
        if (out != null) {
            try {
                out.write(line + "\n");
                out.flush();
                return;
            } catch (IOException e) {
                phones.remove(to);
            }
        }
        Vector q = (Vector) queued.get(to);
        if (q == null) {
            queued.put(to, q = new Vector());
        }
        q.addElement(line);
    }
}
