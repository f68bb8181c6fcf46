/*
 * Keeps at most one socket at a time in a field guarded by this object. startConnecting sets it
 * and starts a reader thread, which connects, posts CONNECT, then reads frames and posts each as
 * DATA. send writes frames on a single writer thread and blocks its caller until the write ends.
 * Whoever drops the socket first, either stopSending or a failure on the reader thread, is the
 * only one to post the closing event. So exactly one of OWN_CLOSE or ERROR follows a drop.
 */
package com.norlerex.tcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * The socket under TcpClient. It connects and reads on a thread of its own, writes on another, and
 * hands its events to the EventHandler. Frames come and go through EcodeUtil.
 */
class TcpConnection {
    static final int ERR_CONNECT = -1, ERR_READ = -2;
    final String host;
    final int port;
    final EventHandler handler;
    final TcpClient tcpClient;
    /**
     * The connection under way or open, null when there is none.
     */
    private Socket socket = null;
    /**
     * This is a single daemon thread, so frames are written one at a time in submit order and it
     * never keeps the process alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TcpConnection-send");
        thread.setDaemon(true);
        return thread;
    });

    TcpConnection(String host, int port, EventHandler handler, TcpClient client) {
        this.host = host;
        this.port = port;
        this.handler = handler;
        tcpClient = client;
    }

    /**
     * Returns false while a socket is set, whether it is connecting, open or closed by the host.
     * The field is set before the thread starts, so a second call sees it at once.
     */
    synchronized boolean startConnecting() {
        if (socket != null) {
            return false;
        }
        final Socket s = new Socket();
        socket = s;
        Thread thread = new Thread(() -> run(s), "TcpConnection");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * 0 when written, 1 when no connection is open, 2 when framing failed, 3 when writing failed.
     */
    int send(byte[] packet) {
        final Socket s;
        synchronized (this) {
            // The socket is read under the lock but used outside it, so a slow write never holds
            // up drop().
            s = socket;
        }
        // A socket still connecting fails here with 1. A snapshot that drop() closes meanwhile
        // fails later with 3.
        if ((s == null) || !s.isConnected()) {
            return 1;
        }
        final byte[] frame = EcodeUtil.encodeFrame(packet);
        if (frame == null) {
            return 2;
        }
        try {
            // Written on the writer thread, as Android refuses network calls on the main thread.
            writer.submit(() -> {
                s.getOutputStream().write(frame);
                return null;
            }).get();
            return 0;
        } catch (Exception ex) {
            LogUtil.logError("TCPBase", "send " + ex.getMessage() + " == " + tcpClient);
            return 3;
        }
    }

    boolean stopSending() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        // Returns false when no socket is set or when the reader thread dropped it first. In that
        // case that thread has already posted ERROR.
        if ((s == null) || !drop(s)) {
            return false;
        }
        handler.obtainMessage(EventHandler.OWN_CLOSE).sendToTarget();
        return true;
    }

    private synchronized boolean drop(Socket s) {
        // Closes s if it is still the connection; false when it was dropped already.
        if (socket != s) {
            return false;
        }
        socket = null;
        try {
            s.close();
        } catch (IOException ex) {
        }
        return true;
    }

    private void run(Socket s) {
        try {
            // The connect gives up after 15000 ms.
            s.connect(new InetSocketAddress(host, port), 15000);
        } catch (IOException ex) {
            LogUtil.logError("TCPBase", "connect " + ex.getMessage() + " == " + tcpClient);
            // If stopSending dropped the socket during the connect, no ERROR follows, because its
            // OWN_CLOSE already stands for the close.
            if (drop(s)) {
                handler.obtainMessage(EventHandler.ERROR, ERR_CONNECT, 0).sendToTarget();
            }
            return;
        }
        handler.obtainMessage(EventHandler.CONNECT).sendToTarget();
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int start;
            // read() returns -1 only at a clean end of stream, between frames. An end inside a
            // frame makes readInt or readFully throw.
            while ((start = in.read()) >= 0) {
                int len = in.readInt();
                // Each frame is the start byte 2, a four-byte big-endian length of at least 1,
                // then that many bytes.
                if ((start != 2) || (len < 1)) {
                    throw new IOException("bad frame " + start + " " + len);
                }
                // EcodeUtil takes the length field with the payload.
                byte[] frame = ByteBuffer.allocate(len + 4).putInt(len).array();
                // For len 10 the buffer is 14 bytes. Bytes 0 to 3 hold 10 and bytes 4 to 13 get
                // the payload.
                in.readFully(frame, 4, len);
                byte[] data = EcodeUtil.decodeFrame(len + 4, frame);
                if (data == null) {
                    throw new IOException("bad frame " + len);
                }
                // The first byte is the command, the rest its JSON text.
                handler.obtainMessage(EventHandler.DATA, data[0] & 0xff, 0,
                        new String(data, 1, data.length - 1)).sendToTarget();
            }
            // The server closed; the socket stays until TcpClient closes it from this side.
            handler.obtainMessage(EventHandler.HOST_CLOSE).sendToTarget();
        } catch (IOException ex) {
            // When stopSending closed the socket, the read fails here too. Then drop returns false
            // and the close is neither logged nor reported as an error.
            if (drop(s)) {
                LogUtil.logError("TCPBase", "read " + ex.getMessage() + " == " + tcpClient);
                handler.obtainMessage(EventHandler.ERROR, ERR_READ, 0).sendToTarget();
            }
        }
    }
}
