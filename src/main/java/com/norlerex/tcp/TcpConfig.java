/*
 * Static settings shared across the process; TcpClient copies timeoutMs (300000 ms by default) as
 * each new client's starting heartbeat interval, so a change only affects clients built
 * afterwards.
 */
package com.norlerex.tcp;

import java.util.HashMap;
import java.util.Map;

public class TcpConfig {
    public static int timeoutMs = 300000, retryCount = 0, sentCount = 0;
    public static String token = null;
    public static String userId = null;

    public static double latitude = 0, longitude = 0;
    public static Map extras = new HashMap();
}
