/*
 * Client side of the DataUsage binder. Each call packs the interface token and its arguments into
 * a pooled Parcel, makes a blocking transact with the stub's transaction code, rethrows any remote
 * exception, then reads one long from the reply. The write order here must match the read order in
 * DataUsageStub.onTransact exactly, or the stub reads shifted values. Both parcels are always
 * recycled, even when transact or readException throws.
 */
package com.norlerex.datausage;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Built only by DataUsageStub.asInterface when the binder is not a local DataUsage object.
 */
class DataUsageProxy implements DataUsage {
    /**
     * Remote binder that every call transacts on; asBinder hands it back unchanged.
     */
    private IBinder binder;
    DataUsageProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override public long queryUsage() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // The token must equal the stub's descriptor, because enforceInterface on the other
            // side rejects a mismatched or missing token.
            _data.writeInterfaceToken(DESCRIPTOR);
            // Flags 0 makes this a two-way call, so the thread blocks until the stub has filled
            // _reply.
            binder.transact(DataUsageStub.TRANSACTION_queryUsage, _data, _reply, 0);
            // Consumes the status header the stub writes with writeNoException and rethrows a
            // remote exception if one was written instead; it must run before readLong.
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            // Returning both parcels to the pool in finally keeps them from leaking when transact
            // throws RemoteException.
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryUsageRange(long beginTime, long endTime) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // beginTime then endTime, matching the stub's two readLong calls in that order.
            _data.writeLong(beginTime);
            _data.writeLong(endTime);
            binder.transact(DataUsageStub.TRANSACTION_queryUsageRange, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryAppUsage(String appName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // The app name goes first and may be null; the stub reads it back with readString.
            _data.writeString(appName);
            binder.transact(DataUsageStub.TRANSACTION_queryAppUsage, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryAppUsageRange(String appName, long beginTime, long endTime) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // The string comes before the two longs; swapping them would make the stub read the
            // times from the wrong bytes.
            _data.writeString(appName);
            _data.writeLong(beginTime);
            _data.writeLong(endTime);
            binder.transact(DataUsageStub.TRANSACTION_queryAppUsageRange, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryRemaining() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(DataUsageStub.TRANSACTION_queryRemaining, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryRemainingRange(long beginTime, long endTime) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // Same layout as queryUsageRange, but sent under a different transaction code, so the
            // stub routes it to queryRemainingRange.
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeLong(beginTime);
            _data.writeLong(endTime);
            binder.transact(DataUsageStub.TRANSACTION_queryRemainingRange, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryAppRemaining(String appName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(appName);
            binder.transact(DataUsageStub.TRANSACTION_queryAppRemaining, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override public long queryAppRemainingRange(String appName, long beginTime, long endTime) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // Layout is string, begin, end, the same as queryAppUsageRange; only the transaction
            // code tells the two apart.
            _data.writeString(appName);
            _data.writeLong(beginTime);
            _data.writeLong(endTime);
            binder.transact(DataUsageStub.TRANSACTION_queryAppRemainingRange, _data, _reply, 0);
            _reply.readException();

            return _reply.readLong();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    /**
     * Must match the private DESCRIPTOR in DataUsageStub character for character, since that copy
     * is the one enforceInterface and queryLocalInterface check against.
     */
    @SuppressWarnings("WeakerAccess")
    public final static String DESCRIPTOR = "com.norlerex.nethelper.DataUsage";
}
