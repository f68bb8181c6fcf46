/*
 * Sends one heartbeat and, while heartbeats are running, reposts itself after the current
 * heartbeatInterval, so a shortened interval applies from the next round.
 */
package com.norlerex.tcp;

class HeartbeatTask implements Runnable {
    final TcpClient tcpClient;
    HeartbeatTask(TcpClient client) {
        tcpClient = client;
    }
    @Override
    public void run() {
        tcpClient.sendHeartbeat();
        if (tcpClient.heartbeatRunning) {
            tcpClient.handler.postDelayed(this, tcpClient.heartbeatInterval);
        }
    }
}
