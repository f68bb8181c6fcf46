package com.norlerex.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PushServer;

/** The push client against the stand-in server, on push.example:8008 (src/test/resources/hosts). */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    /**
     * Hook calls as text, in the order they arrive. The tests compare exact strings such as notify
     * hello {"a":1}, so the format each hook writes here must match the assertions.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every App joins this list from its constructor, so tearDown disconnects even the apps a test
     * leaves connected, and no connection or heartbeat outlives its test.
     */
    private final List<App> apps = new ArrayList<>();
    /**
     * Stays null in tests that listen with a bare ServerSocket instead, which is why tearDown
     * checks for null.
     */
    private PushServer server;

    /** Hooks overridden as an app would. */
    class App extends PushManager {
        App() {
            apps.add(this);
        }

        @Override
        protected void onErrCmd(int errCode) {
            events.add("err " + errCode);
        }

        /**
         * extra is written with JSONObject.toString, which gives the compact form the assertions
         * expect, for example {"online":1}.
         */
        @Override
        protected void onCmd(String cmd, JSONObject extra) {
            events.add("cmd " + cmd + " " + extra);
        }

        @Override
        protected void onNotify(String content, JSONObject extra) {
            events.add("notify " + content + " " + extra);
        }

        @Override
        protected void onToApp(String content, JSONObject extra) {
            events.add("toapp " + content + " " + extra);
        }

        @Override
        protected void onPushVer(JSONObject extra) {
            events.add("push_ver " + extra);
        }

        @Override
        protected void onRestart() {
            events.add("restart");
        }
    }

    /**
     * Clients are disconnected before the server closes, because a client still connected when the
     * server goes away calls onRestart, as serverCloseRestartsAndDisconnectDoesNot shows.
     */
    @After
    public void tearDown() throws IOException {
        for (App app : apps) {
            app.disconnect();
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * Polls done every 5 ms for up to 10 s of wall time, then fails with "timed out". Each pass
     * idles the main looper so hooks and timers posted there run. The check comes first, so a
     * condition that is already true returns without idling anything.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A one-element array lets the lambda keep what poll returned. Each call takes one packet off
     * the server's queue, so successive calls check packets in the order the server got them.
     */
    private String packet() throws InterruptedException {
        String[] line = new String[1];
        await(() -> (line[0] = server.packets.poll()) != null);
        return line[0];
    }

    /**
     * The login succeeds here without sendText, so this is the key the client signs with by
     * default. The method waits for online and consumes the 'n' login, so the caller's first
     * packet() sees what follows it.
     */
    private App online() throws Exception {
        server = new PushServer(8008, "Test1234567890");
        App app = new App();
        app.connect();
        await(() -> app.online);
        assertTrue(packet().startsWith("n "));
        return app;
    }

    @Test
    public void connectLogsInAndBeatsEveryInterval() throws Exception {
        App app = online();
        // The push_ver login reply reaches both onPushVer and onCmd, in that order.
        assertEquals("push_ver {\"online\":1}", events.get(0));
        assertEquals("cmd push_ver {\"online\":1}", events.get(1));
        // On each beat nothing may be queued before the clock moves, which also shows the msg_id 0
        // login reply is never acknowledged. Idling 300 s of looper time brings one 'p' heartbeat.
        // Waiting for replied before the next round keeps the following idleFor from running into
        // the 15 s reply timeout and a reconnect.
        for (int beat = 0; beat < 2; beat++) {
            assertTrue(server.packets.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
            assertTrue(packet().startsWith("p lon=120086554 lat=30305172"));
            await(() -> app.tcpClient.replied);
        }
    }

    @Test
    public void batchReachesHooksAndIsAcknowledged() throws Exception {
        server = new PushServer(8008, "Test1234567890");
        // Kept by the server until a connected client's packet is answered with the whole batch.
        server.command("notify hello {\"a\":1}");
        server.command("toapp data {\"b\":2}");
        server.command("cmd reboot {}");
        // msg_id 4 carries extra 5, which is not a JSON object, so no hook sees it; it is still
        // acknowledged below.
        server.command("cmd broken 5");
        App app = new App();
        app.connect();
        await(() -> app.online);
        // The login reply carries only push_ver, not the stored batch, so the sendKey below is
        // what fetches the batch. Clearing here drops the login's two push_ver events.
        events.clear();
        app.sendKey("{}");
        await(() -> events.size() == 3);
        assertEquals("notify hello {\"a\":1}", events.get(0));
        assertEquals("toapp data {\"b\":2}", events.get(1));
        assertEquals("cmd reboot {}", events.get(2));
        // The server's order is the login, then the key packet that fetched the batch, then the
        // acknowledgement.
        assertTrue(packet().startsWith("n "));
        assertTrue(packet().startsWith("k "));
        // One acknowledgement, of the last positive msg_id: the bad element's.
        assertTrue(packet().matches("r .* msg_id=4"));
        // The 'r' is itself answered with an empty batch, since msg_id=4 clears every stored
        // message. The client sends nothing back for an empty batch, so the queue stays empty.
        await(() -> app.tcpClient.replied);
        assertTrue(server.packets.isEmpty());
    }

    @Test
    public void sendsBeforeConnectingWaitAndGoOutOnOpen() throws Exception {
        server = new PushServer(8008, "Test1234567890");
        App app = new App();
        // sendKey returns true before connect: the packet is held, not refused.
        assertTrue(app.sendKey("{\"key\":1}"));
        // A second send before the connection replaces the first.
        assertTrue(app.sendKey("{\"key\":2}"));
        app.connect();
        // The pending packet goes out instead of the login.
        assertEquals("k lon=120086554 lat=30305172 {\"key\":2}", packet());
        await(() -> app.tcpClient.replied);
        // Once connected, 'i' and 'x' go out at once with the same header. The empty queue at the
        // end shows no 'n' login followed the held 'k'.
        assertTrue(app.sendInfo("{\"info\":3}"));
        assertEquals("i lon=120086554 lat=30305172 {\"info\":3}", packet());
        assertTrue(app.sendExtra("{\"extra\":4}"));
        assertEquals("x lon=120086554 lat=30305172 {\"extra\":4}", packet());
        assertTrue(server.packets.isEmpty());
    }

    @Test
    public void pendingPacketGoesOutOnceAndTheReconnectLogsIn() throws Exception {
        // A bare listener that never answers, so every packet the client sends stays unreplied.
        try (ServerSocket silent = listen()) {
            App app = new App();
            app.sendKey("{}");
            app.connect();
            // accept blocks the test thread without idling the main looper, so the client must
            // open its socket without help from the looper.
            try (Socket first = silent.accept()) {
                // replied turning false means the client has sent a packet and is waiting, so a
                // frame is ready to read.
                await(() -> !app.tcpClient.replied);
                assertEquals('k', command(first));
                // Unanswered for 15 s, the connection is dropped and opened again.
                shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
                // The second connection sends the login 'n', not the held 'k' again: the pending
                // packet was spent on the first connection.
                try (Socket second = silent.accept()) {
                    await(() -> !app.tcpClient.replied);
                    assertEquals('n', command(second));
                }
            }
        }
    }

    /** The command of the next frame: start byte, 4-byte length, then the packet. */
    private static char command(Socket socket) throws IOException {
        // Limits each read to 10 s, so a client that sends nothing fails the test with a
        // SocketTimeoutException instead of hanging it.
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(2, in.read());
        // readInt reads the length big-endian, and readFully then blocks until that many bytes
        // have arrived.
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        return (char) packet[0];
    }

    @Test
    public void sessionKeySignsTheLogin() throws Exception {
        // A key different from the client's default, so only a login signed with this key passes.
        server = new PushServer(8008, "OtherKey42");
        App refused = new App();
        // Without any connect() call, this starts a login signed with WrongKey. The server answers
        // 'e' with errCode 401, which reaches onErrCmd.
        refused.sendText("WrongKey");
        await(() -> events.contains("err 401"));
        assertFalse(refused.online);
        // Both apps stay registered in apps, so tearDown disconnects the refused one too.
        App accepted = new App();
        accepted.sendText("OtherKey42");
        await(() -> accepted.online);
        assertTrue(events.contains("push_ver {\"online\":1}"));
    }

    @Test
    public void locationGoesInEveryHeader() throws Exception {
        App app = online();
        Location location = new Location("gps");
        // Coordinates go out as integers of degrees x 1e6, with the sign kept: -73.5 gives
        // -73500000 and 45.25 gives 45250000.
        location.setLongitude(-73.5);
        location.setLatitude(45.25);
        location.setBearing(300);
        app.updateLocation(location);
        app.sendInfo("{}");
        assertEquals("i lon=-73500000 lat=45250000 {}", packet());
        // Only 'T' and 'M' carry the bearing, halved into a byte.
        app.tcpClient.sendPacket('T', "{}", null);
        // A bearing of 300 does not fit a byte, so it travels as 150 and the server doubles it
        // back to 300.
        assertEquals("T lon=-73500000 lat=45250000 bearing=300 {}", packet());
        // null sets the coordinates to 0 and 0, not to the fixed values sent before any location
        // was set.
        app.updateLocation(null);
        app.sendKey("{}");
        assertEquals("k lon=0 lat=0 {}", packet());
    }

    @Test
    public void unansweredSendReconnectsAtMostThreeTimes() throws Exception {
        // A server that takes connections and never answers.
        List<Socket> accepted = new ArrayList<>();
        try (ServerSocket silent = listen()) {
            // Accepts on its own thread so the test thread stays free to idle the looper. Closing
            // silent at the end of the try makes accept throw, which ends the thread.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = silent.accept();
                        synchronized (accepted) {
                            accepted.add(socket);
                        }
                    }
                } catch (IOException ex) {
                    // closed
                }
            });
            thread.setDaemon(true);
            thread.start();
            App app = new App();
            app.connect();
            // Connection 1 is the first login and 2 to 4 are the three reconnects. Each round
            // waits until that connection is accepted and its login is unanswered, then lets its
            // 15 s run out.
            for (int connection = 1; connection <= 4; connection++) {
                int count = connection;
                // Each login waits 15 s for its reply.
                await(() -> !app.tcpClient.replied && accepted.size() == count);
                shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
            }
            // Gives a fifth connection, if one were opened, real time to reach the accept thread,
            // then runs one more timeout span. A count still at four shows the client stopped
            // reconnecting.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
            assertEquals(4, accepted.size());
            assertEquals(180000, app.tcpClient.heartbeatInterval);
        }
        // The try closes only the listener, so the sockets the thread accepted are closed here.
        for (Socket socket : accepted) {
            socket.close();
        }
    }

    private static ServerSocket listen() throws IOException {
        // Binds the same address and port the client dials. SO_REUSEADDR lets the bind succeed
        // right after an earlier test's connections on 8008 have closed.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 8008));
        return server;
    }

    @Test
    public void badFrameReachesOnErrCmd() throws Exception {
        try (ServerSocket raw = listen()) {
            App app = new App();
            app.connect();
            try (Socket socket = raw.accept()) {
                // A frame must start with byte 2.
                socket.getOutputStream().write(new byte[] {7, 0, 0, 0, 1, 'm'});
                // The client's read fails on the start byte 7 and reports ERR_READ through
                // onErrCmd.
                await(() -> events.contains("err " + TcpConnection.ERR_READ));
            }
            // connect() returning true shows the broken connection was torn down, so a fresh
            // attempt is accepted.
            assertTrue(app.tcpClient.connect());
        }
    }

    @Test
    public void failedConnectionReachesOnErrCmd() throws Exception {
        App app = new App();
        // Nothing listens on 8008, so the connection fails and onErrCmd gets ERR_CONNECT.
        app.connect();
        await(() -> events.contains("err " + TcpConnection.ERR_CONNECT));
        // The failed attempt is over, so another one starts.
        assertTrue(app.tcpClient.connect());
    }

    @Test
    public void serverCloseRestartsAndDisconnectDoesNot() throws Exception {
        App app = online();
        // Closing the server also closes the client's socket, which makes the client call
        // onRestart and stop the heartbeat.
        server.close();
        await(() -> events.contains("restart"));
        assertFalse(app.tcpClient.heartbeatRunning);
        events.clear();
        server = new PushServer(8008, "Test1234567890");
        app.connect();
        await(() -> app.tcpClient.heartbeatRunning);
        // disconnect stops the heartbeat at once, checked with no await. The 600 s of looper time
        // that follow bring no onRestart.
        app.disconnect();
        assertFalse(app.tcpClient.heartbeatRunning);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.SECONDS);
        assertFalse(events.contains("restart"));
    }
}
