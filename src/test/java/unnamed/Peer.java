package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/** The other phone of a chat: a plain client of the server stand-in speaking the program's wire lines. */
final class Peer {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;

    Peer(String number) throws Exception {
        socket = new Socket("127.0.0.1", 5050);
        // Reads time out after 10 seconds, so a missing reply fails the test instead of hanging
        // it.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = socket.getOutputStream();
        // The peer is used only after the server has answered its registration.
        send(ProtocolCommand.REGISTER, number);
        expect(ProtocolCommand.REGISTER);
    }

    void send(int type, String data) throws Exception {
        // One command per line, in UTF-8.
        out.write((new ProtocolCommand(type, data).toXml() + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /** The data of the next command of the type, skipping others. */
    String expect(int type) throws Exception {
        // Commands of other types are read and dropped until one of the wanted type comes.
        while (true) {
            ProtocolCommand cmd = ProtocolCommand.parse(in.readLine());
            if (cmd.type == type) {
                return cmd.getData();
            }
        }
    }

    void close() throws Exception {
        socket.close();
    }
}
