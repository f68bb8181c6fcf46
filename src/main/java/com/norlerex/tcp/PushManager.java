/*
 * Public entry point for the push connection. It owns one TcpClient, one DeviceJson session and a
 * PushListenerImpl that feeds server events back into the protected hooks. Subclasses override the
 * hooks to react to commands, notifications and restarts. connect and sendText do nothing unless
 * called on the main thread.
 */
package com.norlerex.tcp;

import android.location.Location;
import android.os.Looper;

import org.json.JSONObject;

public class PushManager {
    TcpClient tcpClient;
    /**
     * Updated by PushListenerImpl from each push_ver command; decides whether a send-side close
     * triggers onRestart.
     */
    protected boolean online = false;
    protected DeviceJson session;

    public PushManager() {
        // Host and port are fixed here; the session is built from the same client.
        tcpClient = new TcpClient("push.example", 8008);
        session = new DeviceJson(tcpClient);
        tcpClient.setListener(new PushListenerImpl(this));
    }

    public void connect() {
        //XXX Only current thread is main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            tcpClient.connect();
        }
    }

    protected void onErrCmd(int errCode) {
        LogUtil.logError("EPManager", "EP onErrCmd == " + errCode);
    }

    /**
     * Empty hooks; subclasses override these to receive server data, and they run on whatever
     * thread TcpClient delivers callbacks on.
     */
    protected void onCmd(final String cmd, final JSONObject jsonObject) {
    }

    protected void onNotify(String content, JSONObject extra) {
    }

    protected void onToApp(String content, JSONObject extra) {
    }

    protected void onPushVer(JSONObject jsonObject) {
    }

    protected void onRestart() {
    }

    public void updateLocation(final Location location) {
        tcpClient.updateLocation(location);
    }

    /**
     * Stores the text as the client's session key, then opens the connection; it is ignored off
     * the main thread, like connect.
     */
    public void sendText(String data) {
        //XXX Only current thread is main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            tcpClient.setSessionKey(data);
            tcpClient.connect();
        }
    }

    /**
     * The send helpers below return true when the packet went out, and also when it was held back
     * because the connection had not started.
     */
    public boolean sendKey(String data) {
        return tcpClient.sendData('k', data);
    }

    public boolean sendInfo(String data) {
        return tcpClient.sendData('i', data);
    }

    public boolean sendExtra(String data) {
        return tcpClient.sendData('x', data);
    }

    /**
     * The listener is cleared first, so close events caused by this stop do not reach
     * PushListenerImpl and cannot trigger a restart.
     */
    public void disconnect() {
        tcpClient.setListener(null);
        tcpClient.disconnect();
    }
}
