/*
 * Callbacks that TcpClient raises toward the push layer: login on open, decoded replies and
 * errors, batched notify, toapp and cmd items, and close and restart events. PushListenerImpl
 * forwards them to PushManager.
 */
package com.norlerex.tcp;

import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * transfer callbacks to app
 */

interface PushListener {
    void sendLogin();
    void onResponse(char cmd, JSONObject extra);
    void onError(int errCode);
    void onCmd(String content, JSONObject extra);
    void onNotify(String content, JSONObject extra);
    void onToApp(String content, JSONObject extra);
    void onClose();
    void onRestart();
}
