/*
 * Thin wrappers over the native methods in f for the tcp package. Each one sizes an output buffer,
 * makes one native call and returns null when that call reports a negative result.
 */
package com.norlerex.tcp;

import com.norlerex.f;

public class EcodeUtil {
    static byte[] encodeFrame(byte[] data) {
        byte[] res = null;
        // The output buffer is the input length plus 5; a 10-byte input gets a 15-byte buffer.
        int len = data.length + 4;

        if (len >= 1) {
            res = new byte[len + 1];
            if (f.e(data, res) < 0) {
                res = null;
            }
        }

        return (res);
    }

    static byte[] decodeFrame(int len, byte[] bRes) {
        // The output buffer is len minus 4, so len below 4 throws NegativeArraySizeException
        // before the native call.
        byte[] data = new byte[len - 4];

        if (f.d(len, bRes, data) < 0) {
            data = null;
        }

        return (data);
    }

    /**
     * The key and the decimal time are joined before the call, so key "k" with time 42 passes the
     * bytes of "k42".
     */
    static String computeSign(String key, long nTime) {
        byte[] bSign = new byte[40];
        String keyTime = key + nTime;

        if (f.s(1, keyTime.getBytes(), bSign) < 0) {
            return null;
        }

        // All 40 bytes of the buffer are turned into a String with the platform default charset.
        return new String(bSign);
    }

    static {
        // Runs once when the class is first initialised, so the library is loaded before any of
        // the native calls above.
        System.loadLibrary("ecode");
    }
}
