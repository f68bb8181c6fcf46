/*
 * Builds the login JSON from TcpConfig's static fields, the current time and a sign over the
 * client's session key, so the text differs with each call to toString().
 */
package com.norlerex.tcp;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * The login sent as packet 'n', built afresh on every toString() and signed with the client's
 * session key.
 */
class DeviceJson {
    final TcpClient tcpClient;

    DeviceJson(TcpClient client) {
        tcpClient = client;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // This is seconds since the epoch. The same reading goes into "time" and into the sign, so
        // both stay consistent.
        long time = System.currentTimeMillis() / 1000;
        try {
            json.put("token", TcpConfig.token);
            json.put("userId", TcpConfig.userId);
            json.put("latitude", TcpConfig.latitude);
            json.put("longitude", TcpConfig.longitude);
            json.put("extras", new JSONObject(TcpConfig.extras));
            json.put("time", time);
            json.put("sign", EcodeUtil.computeSign(tcpClient.sessionKey, time));
        } catch (JSONException ex) {
            // A failing put is only logged, and the fields put before it are still returned.
            LogUtil.logError("EPManager", "EP login " + ex.getMessage());
        }
        return json.toString();
    }
}
