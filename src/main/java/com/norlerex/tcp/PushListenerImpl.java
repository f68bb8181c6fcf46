/*
 * Bridges TcpClient callbacks to a PushManager. It sends the login packet when the connection
 * opens, turns 'e' replies and transport errors into onErrCmd, and tracks the server's online flag
 * from "push_ver" commands to start heartbeats or disconnect. It then decides on close whether the
 * manager should restart.
 */
package com.norlerex.tcp;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////////
class PushListenerImpl implements PushListener {
    final PushManager manager;

    PushListenerImpl(PushManager pushManager) {
        manager = pushManager;
    }

    @Override
    public void sendLogin() {
        LogUtil.logInfo("EPManager", "EP start Login");
        // Login is a single 'n' packet whose JSON is the session's string form.
        manager.tcpClient.sendData('n', manager.session.toString());
    }

    @Override
    public void onResponse(char cmdChar, JSONObject extra) {
        try {
            // Only 'e' replies are handled; a reply without an integer "errCode" throws
            // JSONException, which is logged here and goes no further.
            if (cmdChar == 'e') {
                manager.onErrCmd(extra.getInt("errCode"));
            } else {
                LogUtil.logError("EPManager", "EP error Decode " + cmdChar);
            }
        } catch (JSONException ex) {
            LogUtil.logError("EPManager", "EP Decode " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(int errCode) {
        manager.onErrCmd(errCode);
    }

    @Override
    public void onCmd(String cmd, JSONObject extra) {
        // The "online" value decides whether the client keeps heartbeats going or disconnects, and
        // it sets the flag that onClose reads later.
        if (cmd.equals("push_ver")) {
            try {
                if (extra.getInt("online") == 1) {
                    manager.online = true;
                    manager.tcpClient.startHeartbeat();
                } else {
                    manager.online = false;
                    manager.tcpClient.disconnect();
                }
            } catch (JSONException ex) {
                LogUtil.logError("EPManager", "EP push_ver " + ex.getMessage());
                ex.printStackTrace();
            }

            // Called even when reading "online" failed, so the manager still sees every push_ver
            // payload.
            manager.onPushVer(extra);
        }

        // Every command, push_ver included, also reaches manager.onCmd.
        manager.onCmd(cmd, extra);
    }

    @Override
    public void onNotify(String content, JSONObject extra) {
        manager.onNotify(content, extra);
    }

    @Override
    public void onToApp(String content, JSONObject extra) {
        manager.onToApp(content, extra);
    }

    @Override
    public void onClose() {
        // Only a session the server marked online is restarted after the sending side closes.
        if (manager.online) {
            LogUtil.logInfo("EPManager", "EP ReStart ...");
            manager.onRestart();
        } else {
            LogUtil.logInfo("EPManager", "EP Close");
        }
    }

    @Override
    public void onRestart() {
    }
}
