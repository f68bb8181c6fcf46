/*
 * Declares eight binder calls that each return a long: usage and remaining amounts, each either
 * overall or for one app name, and each with or without a begin and end time. DataUsageStub serves
 * these calls and DataUsageProxy forwards them from another process.
 */
package com.norlerex.datausage;

import android.os.IInterface;
import android.os.RemoteException;

/** Binder interface registered as "com.norlerex.nethelper.DataUsage". */
public interface DataUsage extends IInterface {
    public long queryUsage() throws RemoteException;
    public long queryUsageRange(long beginTime, long endTime) throws RemoteException;

    public long queryAppUsage(String appName) throws RemoteException;
    public long queryAppUsageRange(String appName, long beginTime, long endTime) throws RemoteException;

    public long queryRemaining() throws RemoteException;
    public long queryRemainingRange(long beginTime, long endTime) throws RemoteException;

    public long queryAppRemaining(String appName) throws RemoteException;
    public long queryAppRemainingRange(String appName, long beginTime, long endTime) throws RemoteException;
}
