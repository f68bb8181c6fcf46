/*
 * Runs 15 s after each successful send, posted by TcpClient.startWaitReply. If replied is still
 * false, it shortens the heartbeat interval, tells the listener to restart and stops the
 * connection. If a reply came but heartbeats have stopped, it disconnects the client.
 */
package com.norlerex.tcp;

class HeartbeatNoReplyTask implements Runnable {
    final TcpClient tcpClient;
    HeartbeatNoReplyTask(TcpClient client) {
        tcpClient = client;
    }
    @Override
    public void run() {
        if (!tcpClient.replied) {
            // no reply in time: shorten the heartbeat interval and drop the connection
            LogUtil.logError("TCPBase", "onSendNoReply ===== " + tcpClient.heartbeatInterval / 1000);
            // From the 300000 ms default the interval goes 270000, 240000, … 60000, 30000, then
            // stays at 30000, since 30000 is not above 50000.
            if (tcpClient.heartbeatInterval > 50000) {
                tcpClient.heartbeatInterval -= 30000;
            }
            if (tcpClient.listener != null) {
                tcpClient.listener.onRestart();
            }
            tcpClient.connection.stopSending();
        } else if (!tcpClient.heartbeatRunning) {
            tcpClient.disconnect();
        }
    }
}
