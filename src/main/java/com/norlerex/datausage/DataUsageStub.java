/*
 * Server side of the DataUsage binder. A subclass supplies the eight query methods. asInterface
 * turns a binder into either this object itself, within the same process, or a DataUsageProxy.
 * onTransact unpacks each incoming call by code, checks the interface token, reads the arguments
 * in the proxy's write order, runs the matching method and writes a no-exception header followed
 * by the long result.
 */
package com.norlerex.datausage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Subclass and implement the eight queries, then hand this binder out, for example from a
 * service's onBind.
 */
public abstract class DataUsageStub extends Binder implements DataUsage {
    /**
     * Used both to register the local interface and to check callers' tokens;
     * DataUsageProxy.DESCRIPTOR holds the same string.
     */
    private static final String DESCRIPTOR = "com.norlerex.nethelper.DataUsage";

    /**
     * Codes are shared with DataUsageProxy and are not numbered in method order; changing any
     * value breaks clients built against the old numbers.
     */
    static final int TRANSACTION_queryAppUsageRange     = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_queryUsageRange        = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_queryUsage             = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_queryRemaining         = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_queryRemainingRange    = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_queryAppUsage          = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_queryAppRemaining      = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_queryAppRemainingRange = IBinder.FIRST_CALL_TRANSACTION + 7;

    public DataUsageStub() {
        // Registers this object, so asInterface returns it as is in the same process.
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local object cast to DataUsage when it lives in this
     * process, and otherwise a new proxy.
     */
    public static DataUsage asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        // Finds the object registered by attachInterface in the constructor; for a binder from
        // another process this gives null.
        IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
        if (((iface != null) && (iface instanceof DataUsage))) {
            return ((DataUsage)iface);
        }
        // A new proxy is made on every call; callers that want one instance should keep the
        // result.
        return new DataUsageProxy(obj);
    }

    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers the framework's descriptor query, so a peer can learn which interface this
            // binder implements.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return (true);

            case TRANSACTION_queryUsage: {
                // Throws SecurityException when the caller's token is not this descriptor, before
                // any argument is read.
                data.enforceInterface(DESCRIPTOR);
                long result = this.queryUsage();
                // The no-exception header must come before the result, because the proxy calls
                // readException before readLong.
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryUsageRange: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                long result = this.queryUsageRange(_arg0, _arg1);
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryAppUsage: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                long result = this.queryAppUsage(_arg0);
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryAppUsageRange: {
                data.enforceInterface(DESCRIPTOR);
                // Reads the string, then begin, then end, mirroring
                // DataUsageProxy.queryAppUsageRange.
                String _arg0 = data.readString();
                long _arg1 = data.readLong();
                long _arg2 = data.readLong();
                long result = this.queryAppUsageRange(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryRemaining: {
                data.enforceInterface(DESCRIPTOR);
                long result = this.queryRemaining();
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryRemainingRange: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                long result = this.queryRemainingRange(_arg0, _arg1);
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryAppRemaining: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                long result = this.queryAppRemaining(_arg0);
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }

            case TRANSACTION_queryAppRemainingRange: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                long _arg1 = data.readLong();
                long _arg2 = data.readLong();
                long result = this.queryAppRemainingRange(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeLong(result);
                return (true);
            }
        }

        // Codes outside this switch go to Binder's own handling of system and unknown
        // transactions.
        return (super.onTransact(code, data, reply, flags));
    }
}
