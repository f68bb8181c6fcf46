/*
 * Client for the push protocol. It builds binary packets with a location header and optional JSON
 * or raw parameters, sends them through a TcpConnection and waits 15 s for a reply after each
 * send. It also drives a repeating heartbeat on an Android Handler and parses incoming data into
 * listener callbacks. A packet that cannot be sent because the connection has not started is kept
 * and resent on the next open, in place of login. Connection events arrive through the on*
 * methods.
 */
package com.norlerex.tcp;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TcpClient {
    String sessionKey = "Test1234567890";
    /**
     * Location in degrees times 1e6, truncated to int; written little-endian into every packet
     * header.
     */
    private int longitude = 120086554, latitude = 30305172;
    /**
     * Bearing in degrees halved so 0–360 fits one byte; 270° becomes 135, which Java holds as the
     * signed byte -121 (bits 0x87).
     */
    private byte bearing = 0;
    /**
     * At most one packet held back after a send returned state 1; a newer one replaces it.
     */
    private byte[] pendingPacket = null;
    /**
     * Milliseconds between heartbeats; starts from TcpConfig.timeoutMs as it is when the client is
     * built, and HeartbeatNoReplyTask can lower it.
     */
    int heartbeatInterval = TcpConfig.timeoutMs;
    /**
     * Counts reconnects done by onOwnClose after an unanswered send.
     */
    int retryCount = 0;
    /**
     * False from a successful send until markReplied; read by the no-reply task and by onOwnClose.
     */
    boolean replied = true;
    private Runnable noReplyTask = new HeartbeatNoReplyTask(this);
    boolean heartbeatRunning = false;
    /**
     * Created on first use by startHeartbeat or startWaitReply, and bound to the calling thread's
     * Looper; a thread without one makes the no-argument Handler constructor throw.
     */
    Handler handler = null;
    private Runnable heartbeatTask = new HeartbeatTask(this);
    TcpConnection connection;
    PushListener listener = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected TcpClient(String host, int port) {
        // The connection gets an EventHandler for this client and the client itself.
        connection = new TcpConnection(host, port, new EventHandler(this), this);
    }

    protected void onTcpConnect() {
        Log.i("TCPBase", "onTcpConnect == " + this);
    }

    protected void onTcpError(int errCode) {
        LogUtil.logError("TCPBase", "onTcpErr == " + errCode + " == " + this);
        if (listener != null) {
            listener.onError(errCode);
        }
    }

    public void updateLocation(final Location loc) {
        // A null location zeroes the coordinates but leaves the last bearing in place.
        if (loc == null) {
            longitude = 0;
            latitude = 0;
        } else {
            // Casting truncates toward zero: 120.5000009° becomes 120500000.
            longitude = (int) (loc.getLongitude() * 1e6);
            latitude = (int) (loc.getLatitude() * 1e6);
            bearing = (byte) (loc.getBearing() / 2);
        }
    }

    public void setListener(PushListener obj) {
        listener = obj;
    }

    public void setSessionKey(String key) {
        sessionKey = key;
    }

    public boolean connect() {
        // Clears a stale wait so onOwnClose does not count this connection as unanswered before
        // anything is sent.
        replied = true;
        return connection.startConnecting();
    }

    protected boolean sendData(char cmdChar, String jsonText) {
        return sendPacket(cmdChar, jsonText, null);
    }

    /**
     * Returns true when sent or held as pending, false on oversized JSON or other send failures. A
     * 'p' heartbeat with no JSON and no parameters is 9 bytes; a 'T' packet with 20 bytes of JSON
     * and 8 bytes of parameters is 10 + 2 + 20 + 8 = 40 bytes.
     */
    protected boolean sendPacket(char cmdChar, String jsonText, byte[] params) {
        int jsonSize = 0, paramsSize = 0, headerSize = 9;
        byte[] byteBuf;

        // Header: cmd(1) + longitude(4) + latitude(4), little-endian; 'T' and 'M' add bearing(1).
        // With both JSON and params, the JSON length (2 bytes, max 65535) precedes the JSON.
        if (jsonText != null) {
            // The size is the byte count in the platform charset, not the character count, so
            // multibyte text takes more room.
            jsonSize = jsonText.getBytes().length;
        }

        if (params != null) {
            paramsSize = params.length;
        }

        if ((cmdChar == 'T') || (cmdChar == 'M')) {
            headerSize++;
        }

        if ((jsonSize > 0) && (paramsSize > 0)) {
            // The limit comes from the 2-byte length field; JSON alone, without parameters, has no
            // field and no limit here.
            if (jsonSize > 65535) {
                LogUtil.logError("TCPBase", "error SEND_DATA_LENGTH == " + jsonSize + " == " + this);
                return (false);
            }
            byteBuf = new byte[jsonSize + paramsSize + headerSize + 2];
            // The length is written high byte first, unlike the little-endian coordinates; 300
            // bytes is written as 0x01 0x2C.
            byteBuf[headerSize] = (byte) (jsonSize >> 8);
            byteBuf[headerSize + 1] = (byte) jsonSize;
            System.arraycopy(jsonText.getBytes(), 0, byteBuf, headerSize + 2, jsonSize);
            System.arraycopy(params, 0, byteBuf, headerSize + 2 + jsonSize, paramsSize);
        } else if (jsonSize > 0) {
            byteBuf = new byte[jsonSize + headerSize];
            System.arraycopy(jsonText.getBytes(), 0, byteBuf, headerSize, jsonSize);
        } else if (paramsSize > 0) {
            byteBuf = new byte[paramsSize + headerSize];
            System.arraycopy(params, 0, byteBuf, headerSize, paramsSize);
        } else {
            byteBuf = new byte[headerSize];
        }

        byteBuf[0] = (byte) cmdChar;
        // Longitude 0x01020304 fills bytes 1 to 4 as 04 03 02 01; latitude does the same in bytes
        // 5 to 8.
        byteBuf[4] = (byte) (longitude >> 24);
        byteBuf[3] = (byte) (longitude >> 16);
        byteBuf[2] = (byte) (longitude >> 8);
        byteBuf[1] = (byte) longitude;
        byteBuf[8] = (byte) (latitude >> 24);
        byteBuf[7] = (byte) (latitude >> 16);
        byteBuf[6] = (byte) (latitude >> 8);
        byteBuf[5] = (byte) latitude;
        if (headerSize == 10) {
            byteBuf[9] = bearing;
        }

        // State 0 means sent and 1 means the connection has not started; any other value is a
        // plain failure.
        int state = connection.send(byteBuf);

        if (state == 0) {
            if (jsonText == null) {
                LogUtil.logFatal("TCPBase", "SEND_DATA==" + cmdChar + "(" + longitude + "," + latitude + ")" + paramsSize);
            } else {
                LogUtil.logFatal("TCPBase", "SEND_DATA==" + cmdChar + jsonText + paramsSize);
            }
            // Every successful send, heartbeats included, restarts the 15 s no-reply window.
            startWaitReply();
            return (true);
        }

        LogUtil.logFatal("TCPBase", state + "#SEND_DATA==" + cmdChar + jsonText + paramsSize);
        // A failed send must not leave the no-reply check armed, and any older pending packet is
        // dropped either way.
        markReplied(); // failed send, unpend
        pendingPacket = null;
        // The packet is held only while heartbeats are off, so a heartbeat that fails is never
        // queued for resending.
        if ((state == 1) && !heartbeatRunning) {
            pendingPacket = byteBuf; // TCP noStart, but pend this cmdChar
            return (true);
        }

        return (false);
    }

    /**
     * The 8 bytes are big-endian and go as parameters with no JSON, so no length field is added:
     * 0x0102030405060708 is sent as 01 to 08 after the 9-byte header.
     */
    public boolean sendTimestamp(long timestamp) {
        byte[] param = new byte[8];

        param[0] = (byte) (timestamp >> 56);
        param[1] = (byte) (timestamp >> 48);
        param[2] = (byte) (timestamp >> 40);
        param[3] = (byte) (timestamp >> 32);
        param[4] = (byte) (timestamp >> 24);
        param[5] = (byte) (timestamp >> 16);
        param[6] = (byte) (timestamp >> 8);
        param[7] = (byte) timestamp;

        return sendPacket('r', null, param);
    }

    /**
     * Each element is handled on its own, and a bad one is logged and skipped. msg_id is read
     * before type, so an element without it is never dispatched. Unknown types are ignored but
     * still count their msg_id. After the loop, the last positive msg_id in array order is
     * acknowledged once: ids 5, 0, 3 send 3.
     */
    private void handleBatch(JSONArray jsonArray) {
        JSONObject jsonObject;
        String type;
        long timestamp = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                long msgId = jsonObject.getLong("msg_id");
                if (msgId > 0) {
                    timestamp = msgId;
                }

                type = jsonObject.getString("type");
                switch (type) {
                    case "notify":
                        if (listener != null) {
                            listener.onNotify(jsonObject.getString("content"), jsonObject.getJSONObject("extra"));
                        }
                        break;
                    case "toapp":
                        if (listener != null) {
                            listener.onToApp(jsonObject.getString("content"), jsonObject.getJSONObject("extra"));
                        }
                        break;
                    case "cmd":
                        if (listener != null) {
                            listener.onCmd(jsonObject.getString("content"), jsonObject.getJSONObject("extra"));
                        }
                        break;
                }
            } catch (JSONException ex) {
                LogUtil.logError("TCPBase", "DecodeM " + ex.getMessage() + " == " + this);
                ex.printStackTrace();
            }
        }

        if (timestamp > 0) {
            sendTimestamp(timestamp);
        }
    }

    /**
     * 'm' carries a JSON array for the batch handler; any other command is parsed as one object
     * for the listener, and with no listener it is not parsed at all.
     */
    final void onData(final char cmdChar, final String jsonText) {
        LogUtil.logFatal("TCPBase", "REV_DATA==" + cmdChar + jsonText);

        try {
            if (cmdChar == 'm') {
                handleBatch(new JSONArray(jsonText));
            } else if (listener != null) {
                listener.onResponse(cmdChar, new JSONObject(jsonText));
            }
        } catch (JSONException ex) {
            LogUtil.logError("TCPBase", "Decode " + ex.getMessage() + " == " + this);
            ex.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean disconnect() {
        // Heartbeats stop and the reply wait is cleared before the connection is stopped, so no
        // posted task acts on a closed connection.
        stopHeartbeat();
        markReplied();
        pendingPacket = null;
        return connection.stopSending();
    }

    /**
     * A pending packet is sent instead of login. If that send fails again, the packet stays
     * pending, and no login goes out on this open.
     */
    protected void onOpen() {
        Log.i("TCPBase", "onOpen == " + this);

        if (pendingPacket != null) { // reSend pending cmd
            LogUtil.logFatal("TCPBase", "noStart reSend == " + this);

            int state = connection.send(pendingPacket);
            if (state == 0) {
                // Sent once; a later open logs in.
                pendingPacket = null;
                startWaitReply();
            }
        } else if (listener != null) {
            listener.sendLogin();
        }
    }

    protected void onRevClose() {
        Log.i("TCPBase", "onRevClose == " + this);
        // A close from the receiving side tears the whole client down, the same as an explicit
        // disconnect.
        disconnect();
    }

    protected void onSendClose() {
        Log.i("TCPBase", "onSendClose == " + this);
        // PushListenerImpl restarts from here when the server last marked the session online.
        if (listener != null) {
            listener.onClose();
        }
    }

    protected void onHostClose() {
        LogUtil.logInfo("TCPBase", "onHostClose == " + this);
    }

    protected void onOwnClose() {
        LogUtil.logInfo("TCPBase", "onOwnClose == " + this);

        // retryCount values 0, 1 and 2 pass the check, so at most three reconnects happen after
        // unanswered sends.
        if (!replied && (retryCount++ < 3)) {
            LogUtil.logFatal("TCPBase", "noReply reStart == " + this);
            connect();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * for Heartbeat
     */
    public void startHeartbeat() {
        // The handler is made on the calling thread, so heartbeats run on the thread that first
        // called this or startWaitReply.
        if (handler == null) {
            handler = new Handler();
        }

        // When already running, the queued beat is removed, so calling this again restarts the
        // timer without starting a second chain.
        if (heartbeatRunning) {
            handler.removeCallbacks(heartbeatTask);
        } else {
            heartbeatRunning = true;
        }

        LogUtil.logInfo("TCPBase", "StartHeart ===== " + heartbeatInterval / 1000 + " == " + this);
        // The first heartbeat goes out one full interval after starting, not at once.
        handler.postDelayed(heartbeatTask, heartbeatInterval);
    }

    public void stopHeartbeat() {
        // heartbeatRunning is only set after handler exists, so handler is not null here.
        if (heartbeatRunning) {
            heartbeatRunning = false;
            LogUtil.logInfo("TCPBase", "StopHeart == " + this);
            handler.removeCallbacks(heartbeatTask);
        }
    }

    protected void sendHeartbeat() {
        sendPacket('p', null, null);
    }

    /**
     * Ends the current 15 s wait and removes its queued no-reply check.
     */
    private void markReplied() {
        replied = true;
        if (handler != null) {
            handler.removeCallbacks(noReplyTask);
        }
    }

    /**
     * The check is removed before it is posted, so at most one is queued, and each send pushes the
     * deadline 15 s past itself.
     */
    private void startWaitReply() {
        replied = false;
        if (handler == null) {
            handler = new Handler();
        }

        handler.removeCallbacks(noReplyTask);
        handler.postDelayed(noReplyTask, 15000);
    }
}
