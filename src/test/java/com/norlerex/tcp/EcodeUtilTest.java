/*
 * Checks the native codec. A frame built by encodeFrame decodes back once the start byte is
 * stripped, as TcpConnection does before decoding. computeSign gives a fixed value for fixed
 * inputs, and malformed input fails with a negative result or an exception.
 */
package com.norlerex.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norlerex.f;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native codec; under Robolectric like the other tests, as one class loader holds the library. */
@RunWith(RobolectricTestRunner.class)
public class EcodeUtilTest {
    @Test
    public void frameRoundTripAndSign() {
        byte[] data = "m[{\"msg_id\":1}]".getBytes();
        byte[] frame = EcodeUtil.encodeFrame(data);
        // The five extra bytes are the start byte and the four-byte length field.
        assertEquals(data.length + 5, frame.length);
        // The reader hands on the length field and the payload, without the start byte.
        byte[] received = Arrays.copyOfRange(frame, 1, frame.length);
        assertArrayEquals(data, EcodeUtil.decodeFrame(received.length, received));
        // The expected value pins computeSign's output for key "abc" at time 123.
        assertEquals("6367c48dd193d56ea7b0baad25b19455e529f5ee", EcodeUtil.computeSign("abc", 123));
    }

    @Test
    public void badFramesAndUnknownSignTypeFail() {
        // The length field says 5 where 4 bytes follow.
        assertTrue(f.d(8, new byte[] {0, 0, 0, 5, 1, 2, 3, 4}, new byte[4]) < 0);
        // A length of 3, shorter than the four-byte length field, throws rather than returning
        // null.
        assertThrows(NegativeArraySizeException.class, () -> EcodeUtil.decodeFrame(3, new byte[3]));
        assertTrue(f.e(new byte[3], new byte[7]) < 0);
        assertTrue(f.s(2, "abc123".getBytes(), new byte[40]) < 0);
    }
}
