/*
 * Stand-in for SERC IM's IM server: registers phones by number and relays the chat protocol between them
 * (ProtocolCommand lines over TCP).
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
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ProtocolCommand;
import unnamed.TimerScheduler;

public class ImServer implements Runnable {
    private final ServerSocket server;
    private final Hashtable phones = new Hashtable();
    private int sessions;
    private final Hashtable sessionParams = new Hashtable();
    private final Vector conns = new Vector();
    private final Hashtable spreads = new Hashtable();

    public ImServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        Thread t = new Thread(this, "ImServer-accept");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
        Object[] all = conns.toArray();
        for (int i = 0; i < all.length; i++) {
            ((Conn) all[i]).close();
        }
    }

    public void run() {
        try {
            while (true) {
                Conn c = new Conn(server.accept());
                conns.addElement(c);
                Thread t = new Thread(c, "ImServer-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            if (!server.isClosed()) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Conn c, String line) {
        ProtocolCommand cmd = ProtocolCommand.parse(line);
        String data = cmd.getData();
        if (cmd.type == ProtocolCommand.REGISTER) {
            c.unregister();
            c.number = data;
            synchronized (spreads) {
                phones.put(data, c);
                c.send(ProtocolCommand.REGISTER, String.valueOf(++sessions));
                Vector counts = (Vector) spreads.remove(data);
                for (int i = 0; counts != null && i < counts.size(); i++) {
                    c.send(ProtocolCommand.SPREAD, (String) counts.elementAt(i));
                }
            }
            return;
        }
        if (c.number == null) {
            return;
        }
        int tab = data.indexOf('\t');
        String to = tab < 0 ? data : data.substring(0, tab);
        Conn target = (Conn) phones.get(to);
        switch (cmd.type) {
        case ProtocolCommand.CONNECT:
        case ProtocolCommand.MESSAGE:
            if (target == null) {
                c.send(ProtocolCommand.BUSY, to);
                return;
            }
            // fall through
        case ProtocolCommand.ATTACHMENTNAME:
        case ProtocolCommand.ATTACHMENTNAME_THUMB:
            if (target == null) {
                String name = data.substring(tab + 1);
                c.send(ProtocolCommand.BUSY, to + "\t" + name.substring(0, name.indexOf('\t')));
                return;
            }
            // fall through
        case ProtocolCommand.ACCEPT:
        case ProtocolCommand.ISTYPING:
        case ProtocolCommand.DISCONNECT:
            if (target != null) {
                target.send(cmd.type, c.number + data.substring(to.length()));
                c.partner(target, cmd.type != ProtocolCommand.DISCONNECT);
            }
            if (cmd.type == ProtocolCommand.MESSAGE) {
                c.send(ProtocolCommand.CONFIRMATION, String.valueOf(TimerScheduler.hashString(data)));
            }
            return;
        case ProtocolCommand.PRESENCE:
            StringBuffer sb = new StringBuffer();
            String[] names = data.split("\t");
            for (int i = 0; i < names.length; i++) {
                if (names[i].length() > 0) {
                    sb.append(sb.length() > 0 ? "\t" : "").append(names[i])
                            .append(phones.containsKey(names[i]) ? "\t2" : "\t0");
                }
            }
            c.send(ProtocolCommand.PRESENCE, sb.toString());
            return;
        case ProtocolCommand.SPREAD:
            String[] spread = data.split("\t");
            if (spread.length > 2) {
                synchronized (spreads) {
                    target = (Conn) phones.get(to);
                    if (target != null) {
                        target.send(ProtocolCommand.SPREAD, spread[2]);
                    } else {
                        Vector counts = (Vector) spreads.get(to);
                        if (counts == null) {
                            spreads.put(to, counts = new Vector());
                        }
                        counts.addElement(spread[2]);
                        System.out.println("kept for " + to + " until it registers: " + line);
                    }
                }
            }
            c.send(ProtocolCommand.CONFIRMATION, String.valueOf(TimerScheduler.hashString(data)));
            return;
        case ProtocolCommand.SESSION_PARAMETER:
            c.send(ProtocolCommand.SESSION_PARAMETER, parameters(c.number, data.split(",")));
            return;
        default:
            System.out.println("ignored: " + line);
        }
    }

    /** Answers a session parameter request "id,session,phone,GET|SET,keys or key=value pairs". */
    private String parameters(String phone, String[] req) {
        if (req.length < 4) {
            return req[0] + ",FA";
        }
        Hashtable params = (Hashtable) sessionParams.get(phone);
        if (params == null) {
            sessionParams.put(phone, params = new Hashtable());
        }
        StringBuffer reply = new StringBuffer(req[0]).append(",OK");
        boolean all = req.length > 4 && req[4].equals("ALL_PARAMS_800824");
        int found = 0;
        for (int i = 4; i < req.length; i++) {
            int eq = req[i].indexOf('=');
            if (req[3].equals("SET") && eq > 0) {
                params.put(req[i].substring(0, eq), req[i].substring(eq + 1));
            } else if (req[3].equals("GET") && !all && params.containsKey(req[i])) {
                reply.append(',').append(req[i]).append('=').append(params.get(req[i]));
                found++;
            } else if (!req[3].equals("GET") || !all) {
                return req[0] + ",FA";
            }
        }
        if (all) {
            for (java.util.Enumeration e = params.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                reply.append(',').append(key).append('=').append(params.get(key));
            }
        } else if (req[3].equals("GET") && found == 0) {
            return req[0] + ",FO";
        }
        return reply.toString();
    }

    /** Sends a command to a registered phone, as the operator types it: "NUMBER CODE DATA" (CODE e.g. PO, WW, VR). */
    void operator(String line) {
        String[] parts = line.split(" ", 3);
        Conn target = parts.length == 3 ? (Conn) phones.get(parts[0]) : null;
        if (target == null) {
            System.out.println("not sent: " + line);
            return;
        }
        target.send(ProtocolCommand.parse("<" + parts[1] + ">" + parts[2] + "</" + parts[1] + ">").type, parts[2]);
    }

    private class Conn implements Runnable {
        private final Socket socket;
        private final Writer out;
        private final Vector partners = new Vector();
        String number;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("<- " + (number == null ? "?" : number) + " " + line);
                    try {
                        handle(this, line);
                    } catch (RuntimeException e) {
                        System.out.println("malformed: " + line + " (" + e + ")");
                    }
                }
            } catch (IOException e) {
                // connection dropped
            }
            close();
        }

        synchronized void send(int type, String data) {
            String line = new ProtocolCommand(type, data).toXml();
            System.out.println("-> " + number + " " + line);
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void unregister() {
            synchronized (phones) {
                if (number != null && phones.get(number) == this) {
                    phones.remove(number);
                }
            }
        }

        /** Keeps (or drops) the chat between this phone and the other, both ways. */
        void partner(Conn other, boolean chatting) {
            keep(other.number, chatting);
            other.keep(number, chatting);
        }

        private synchronized void keep(String other, boolean chatting) {
            partners.removeElement(other);
            if (chatting) {
                partners.addElement(other);
            }
        }

        void close() {
            Object[] chats;
            synchronized (this) {
                chats = partners.toArray();
                partners.removeAllElements();
            }
            for (int i = 0; i < chats.length; i++) {
                Conn other = (Conn) phones.get(chats[i]);
                if (other != null && other != this) {
                    other.send(ProtocolCommand.DISCONNECT, number);
                    other.keep(number, false);
                }
            }
            unregister();
            conns.removeElement(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** An SMS to the server's number (SmsHub.SERVER_NUMBER): only logged for now. */
    static void onSms(String from, String port, String text, long time) {
        System.out.println("sms from " + from + " port " + port + ": " + text);
    }

    public static void main(String[] args) throws Exception {
        ImServer server = new ImServer(Integer.parseInt(args[0]));
        server.start();
        new FileService(args.length > 1 ? Integer.parseInt(args[1]) : 5080,
                args.length > 2 ? args[2] : "target/imserver-files").start();
        new SmsHub(args.length > 3 ? Integer.parseInt(args[3]) : 5060).start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            try {
                server.operator(line);
            } catch (RuntimeException e) {
                System.out.println("malformed: " + line + " (" + e + ")");
            }
        }
        Thread.currentThread().join();
    }
}
