/*
 * Declares four static native methods; EcodeUtil loads their library and calls d, e and s.
 */
package com.norlerex;

public class f {
    public static native int c();

    public native static int d(int len, byte[] bRes, byte[] bData);

    public native static int e(byte[] bIn, byte[] bData);

    public native static int s(int type, byte[] bSrc, byte[] bSign);
}
