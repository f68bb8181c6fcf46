/*
 * Checks that every DataUsage query gives the same answer when called on the stub directly and
 * when marshalled through DataUsageProxy. It also checks that the stub turns away a transaction
 * carrying another interface's token. Each answer mixes its arguments so that a dropped or swapped
 * argument changes the number.
 */
package com.norlerex.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {
    /** A service writer's stub; each answer shows its arguments and their order. */
    static class Service extends DataUsageStub {
        @Override public IBinder asBinder() { return this; }
        /**
         * Long.MAX_VALUE checks that all 64 bits survive the parcel.
         */
        @Override public long queryUsage() { return Long.MAX_VALUE; }
        /**
         * (3, 5) gives 35, while swapped arguments would give 53.
         */
        @Override public long queryUsageRange(long begin, long end) { return begin * 10 + end; }
        @Override public long queryAppUsage(String app) { return app.length(); }
        /**
         * "mail" has 4 letters, so 4*100 + 3*10 + 5 = 435.
         */
        @Override public long queryAppUsageRange(String app, long begin, long end) { return app.length() * 100 + begin * 10 + end; }
        @Override public long queryRemaining() { return -1; }
        /**
         * (3, 5) gives 30 - 5 = 25, while swapped arguments would give 50 - 3 = 47.
         */
        @Override public long queryRemainingRange(long begin, long end) { return begin * 10 - end; }
        @Override public long queryAppRemaining(String app) { return app.hashCode(); }
        @Override public long queryAppRemainingRange(String app, long begin, long end) { return app.hashCode() + begin * 10 + end; }
    }

    @Test
    public void queriesAnswerInProcessAndThroughTheProxy() throws Exception {
        Service service = new Service();
        // In the same process asInterface returns the service itself, so no parcel is used.
        assertSame(service, DataUsageStub.asInterface(service));
        assertNull(DataUsageStub.asInterface(null));
        // The second entry sends every call through Parcel and the binder's transact, so both
        // paths must give equal results.
        for (DataUsage usage : new DataUsage[] {DataUsageStub.asInterface(service), new DataUsageProxy(service)}) {
            assertEquals(Long.MAX_VALUE, usage.queryUsage());
            assertEquals(35, usage.queryUsageRange(3, 5));
            assertEquals(4, usage.queryAppUsage("mail"));
            assertEquals(435, usage.queryAppUsageRange("mail", 3, 5));
            assertEquals(-1, usage.queryRemaining());
            assertEquals(25, usage.queryRemainingRange(3, 5));
            assertEquals("mail".hashCode(), usage.queryAppRemaining("mail"));
            assertEquals("mail".hashCode() + 35, usage.queryAppRemainingRange("mail", 3, 5));
        }
    }

    @Test
    public void callForAnotherInterfaceIsRefused() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.example.Other");
        // The stub writes a SecurityException into the reply instead of answering, and
        // readException throws it.
        new Service().transact(DataUsageStub.TRANSACTION_queryUsage, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
    }
}
