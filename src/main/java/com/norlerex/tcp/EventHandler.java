/*
 * Turns the codes that TcpConnection posts into calls on TcpClient. Every callback runs on the
 * main looper, so they never overlap.
 */
package com.norlerex.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

///////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Carries TcpConnection's events from its thread to TcpClient's callbacks on the main thread.
 */
class EventHandler extends Handler {
    /**
     * ERROR carries TcpConnection's error code in arg1. DATA carries the command in arg1 and its
     * text in obj.
     */
    static final int CONNECT = 1, ERROR = 2, DATA = 3, HOST_CLOSE = 4, OWN_CLOSE = 5;
    final TcpClient tcpClient;

    EventHandler(TcpClient client) {
        super(Looper.getMainLooper());
        tcpClient = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CONNECT:
                // Each event calls TcpClient's own hook first, then the second callback. The same
                // order holds for every pair below.
                tcpClient.onTcpConnect();
                tcpClient.onOpen();
                break;
            case ERROR:
                tcpClient.onTcpError(msg.arg1);
                break;
            case DATA:
                // This is set before onData runs, so onData already sees that an answer came.
                tcpClient.replied = true;
                // arg1 holds the command byte as 0 to 255, hence the char cast.
                tcpClient.onData((char) msg.arg1, (String) msg.obj);
                break;
            case HOST_CLOSE:
                tcpClient.onHostClose();
                tcpClient.onRevClose();
                break;
            case OWN_CLOSE:
                tcpClient.onOwnClose();
                tcpClient.onSendClose();
                break;
        }
    }
}
