/*
 * Stand-in for the push server, which can't be had here. It frames through com.norlerex.f, like
 * the client, and listens on this machine only. Run it by itself after `mvn test-compile`:
 *   java -cp target/classes:target/test-classes -Djava.library.path=target/native stubs.PushServer [PORT] [SESSION_KEY]
 * It prints each packet it gets; a login ('n') with a right sign gets the cmd push_ver with
 * {"online": 1}, a wrong one 'e' {"errCode": 401}. A line typed on its input,
 * `notify|toapp|cmd CONTENT [EXTRA_JSON]`, becomes a message with the next msg_id, sent at once to
 * the clients connected and kept until acknowledged: every other packet is answered with an 'm'
 * batch of the messages not acknowledged yet, and an 'r' drops those up to its msg_id.
 */
package stubs;

import com.norlerex.f;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    static {
        System.loadLibrary("ecode");
    }

    private static final Pattern TIME = Pattern.compile("\"time\":(\\d+)");
    private static final Pattern SIGN = Pattern.compile("\"sign\":\"([^\"]*)\"");
    /** Each packet as printed, for whoever drives the server. */
    public final BlockingQueue<String> packets = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket();
    private final String sessionKey;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /** Messages sent and not acknowledged yet, in msg_id order. */
    private final TreeMap<Long, String> unacked = new TreeMap<>();
    private long nextMsgId = 1;

    public PushServer(int port, String sessionKey) throws IOException {
        this.sessionKey = sessionKey;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::accept, "PushServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
        PushServer server = new PushServer(port, args.length > 1 ? args[1] : "Test1234567890");
        System.out.println("push server on 127.0.0.1:" + port + "; type notify|toapp|cmd CONTENT [EXTRA_JSON]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            server.command(line);
        }
        server.close();
    }

    /** Turns `notify|toapp|cmd CONTENT [EXTRA_JSON]` into a message sent to every client. */
    public synchronized void command(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts.length < 2 || !parts[0].matches("notify|toapp|cmd")) {
            System.out.println("? " + line);
            return;
        }
        String message = "{\"msg_id\":" + nextMsgId + ",\"type\":\"" + parts[0] + "\",\"content\":"
                + quote(parts[1]) + ",\"extra\":" + (parts.length > 2 ? parts[2] : "{}") + "}";
        unacked.put(nextMsgId++, message);
        for (Client client : clients) {
            try {
                client.send('m', "[" + message + "]");
            } catch (IOException ex) {
                // its reader sees the connection end
            }
        }
    }

    public void close() throws IOException {
        server.close();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Client client = new Client(server.accept());
                clients.add(client);
                Thread thread = new Thread(client::serve, "PushServer-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
    }

    private class Client {
        final Socket socket;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (in.read() >= 0) {
                    int len = in.readInt();
                    byte[] frame = ByteBuffer.allocate(len + 4).putInt(len).array();
                    in.readFully(frame, 4, len);
                    byte[] packet = new byte[len];
                    if (f.d(len + 4, frame, packet) < 0) {
                        throw new IOException("bad frame");
                    }
                    receive(packet);
                }
            } catch (IOException ex) {
                // the connection ended
            } finally {
                clients.remove(this);
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }

        void receive(byte[] packet) throws IOException {
            char cmd = (char) packet[0];
            // Header: cmd, longitude and latitude (degrees x 1e6, little-endian), bearing for T and M.
            int header = (cmd == 'T' || cmd == 'M') ? 10 : 9;
            String line = cmd + " lon=" + littleEndian(packet, 1) + " lat=" + littleEndian(packet, 5)
                    + (header == 10 ? " bearing=" + (packet[9] & 0xff) * 2 : "");
            String json = new String(packet, header, packet.length - header, StandardCharsets.UTF_8);
            long ack = 0;
            if (cmd == 'r') {
                for (int i = header; i < packet.length; i++) {
                    ack = ack << 8 | (packet[i] & 0xff);
                }
                line += " msg_id=" + ack;
            } else {
                line += " " + json;
            }
            System.out.println(line);
            packets.add(line);
            if (cmd == 'n') {
                Matcher time = TIME.matcher(json), sign = SIGN.matcher(json);
                byte[] expected = new byte[40];
                boolean right = time.find() && sign.find()
                        && f.s(1, (sessionKey + time.group(1)).getBytes(), expected) == 40
                        && sign.group(1).equals(new String(expected, StandardCharsets.US_ASCII));
                if (right) {
                    send('m', "[{\"msg_id\":0,\"type\":\"cmd\",\"content\":\"push_ver\",\"extra\":{\"online\":1}}]");
                } else {
                    send('e', "{\"errCode\":401}");
                }
                return;
            }
            synchronized (PushServer.this) {
                unacked.headMap(ack, true).clear();
                send('m', "[" + String.join(",", unacked.values()) + "]");
            }
        }

        synchronized void send(char cmd, String json) throws IOException {
            byte[] body = (cmd + json).getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[body.length + 5];
            if (f.e(body, frame) < 0) {
                throw new IOException("framing failed");
            }
            socket.getOutputStream().write(frame);
        }
    }
}
