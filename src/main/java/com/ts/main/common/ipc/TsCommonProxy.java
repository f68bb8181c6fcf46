/*
 * Implements every TsCommon method as one transaction through the private call helper. The methods
 * differ only in their transaction code, the argument they write and how they read the reply.
 * Codes follow no order of declaration, and a getter and its setter use unrelated codes
 * (getPosition 8, setPosition 36). So each code and each read type must match TsCommonStub one by
 * one. A mismatched type would read the reply from the wrong offsets.
 */
package com.ts.main.common.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Client side of TsCommon for a binder in another process. Each call writes the token and its
 * argument, transacts with the code that TsCommonStub.onTransact gives the method, reads the
 * exception header, then the result in the type the stub writes. Every call blocks until the
 * remote side replies.
 */
class TsCommonProxy implements TsCommon
{

    /**
     * Writes a method's argument after the interface token. A null writer means the call has no
     * argument.
     */
    interface Writer
    {
        void write(Parcel data);
    }

    /**
     * Reads the result after the exception header. A null reader makes call return null, which
     * only the void methods allow.
     */
    interface Reader<T>
    {
        T read(Parcel reply);
    }

    /**
     * Every call goes through this binder, and the same binder is what asBinder hands back.
     */
    private final IBinder binder;

    TsCommonProxy(IBinder binder)
    {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder()
    {
        return binder;
    }

    private <T> T call(int code, Writer writer, Reader<T> reader) throws RemoteException
    {
        // Both parcels come from the pool and go back in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.ts.main.common.ITsCommon");
            if(writer != null)
                writer.write(data);
            // Flags 0 make this a two-way call, so the thread waits and the reply holds the
            // callee's answer.
            binder.transact(code, data, reply, 0);
            // A remote exception is thrown here, before any result is read.
            reply.readException();
            // The int methods unbox this result, so they must always pass a reader.
            return reader == null ? null : reader.read(reply);
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getMode() throws RemoteException
    {
        return call(43, null, Parcel::readInt);
    }

    @Override
    public int getIndex() throws RemoteException
    {
        return call(44, null, Parcel::readInt);
    }

    @Override
    public int getLevel() throws RemoteException
    {
        return call(46, null, Parcel::readInt);
    }

    @Override
    public int getCount() throws RemoteException
    {
        return call(47, null, Parcel::readInt);
    }

    @Override
    public int getTimeout() throws RemoteException
    {
        return call(48, null, Parcel::readInt);
    }

    @Override
    public boolean isEnabled() throws RemoteException
    {
        // A boolean travels as an int, and any value but 0 reads as true, so 2 gives true.
        return call(49, null, r -> r.readInt() != 0);
    }

    @Override
    public boolean isReady() throws RemoteException
    {
        return call(50, null, r -> r.readInt() != 0);
    }

    @Override
    public String getPath() throws RemoteException
    {
        return call(51, null, Parcel::readString);
    }

    @Override
    public String getLabel() throws RemoteException
    {
        return call(52, null, Parcel::readString);
    }

    @Override
    public String getTitle() throws RemoteException
    {
        return call(53, null, Parcel::readString);
    }

    @Override
    public int getCode() throws RemoteException
    {
        return call(54, null, Parcel::readInt);
    }

    @Override
    public void start() throws RemoteException
    {
        // Void methods still read the exception header, so a failure on the remote side is thrown
        // here too.
        call(2, null, null);
    }

    @Override
    public void setBrightness(int brightness) throws RemoteException
    {
        // The lambda captures the argument and writes it after the token.
        call(1, d -> d.writeInt(brightness), null);
    }

    @Override
    public void setSource(String source) throws RemoteException
    {
        call(39, d -> d.writeString(source), null);
    }

    @Override
    public void stop() throws RemoteException
    {
        call(3, null, null);
    }

    @Override
    public void setVolume(int volume) throws RemoteException
    {
        call(5, d -> d.writeInt(volume), null);
    }

    @Override
    public void setTarget(String target) throws RemoteException
    {
        call(40, d -> d.writeString(target), null);
    }

    @Override
    public void reset() throws RemoteException
    {
        call(4, null, null);
    }

    @Override
    public void setDelay(int delay) throws RemoteException
    {
        call(6, d -> d.writeInt(delay), null);
    }

    @Override
    public void save() throws RemoteException
    {
        call(7, null, null);
    }

    @Override
    public void setChannel(int channel) throws RemoteException
    {
        call(20, d -> d.writeInt(channel), null);
    }

    @Override
    public int getPosition() throws RemoteException
    {
        return call(8, null, Parcel::readInt);
    }

    @Override
    public void setPosition(int position) throws RemoteException
    {
        // This code is unrelated to getPosition's 8, so changing one does not move the other.
        call(36, d -> d.writeInt(position), null);
    }

    @Override
    public int getOffset() throws RemoteException
    {
        return call(9, null, Parcel::readInt);
    }

    @Override
    public void setOffset(int offset) throws RemoteException
    {
        call(41, d -> d.writeInt(offset), null);
    }

    @Override
    public int getScale() throws RemoteException
    {
        return call(10, null, Parcel::readInt);
    }

    @Override
    public void setScale(int scale) throws RemoteException
    {
        call(42, d -> d.writeInt(scale), null);
    }

    @Override
    public int getGain() throws RemoteException
    {
        return call(11, null, Parcel::readInt);
    }

    @Override
    public boolean isActive() throws RemoteException
    {
        return call(12, null, r -> r.readInt() != 0);
    }

    @Override
    public boolean isVisible() throws RemoteException
    {
        return call(13, null, r -> r.readInt() != 0);
    }

    @Override
    public boolean isLocked() throws RemoteException
    {
        return call(14, null, r -> r.readInt() != 0);
    }

    @Override
    public boolean isConnected() throws RemoteException
    {
        return call(15, null, r -> r.readInt() != 0);
    }

    @Override
    public boolean isSupported() throws RemoteException
    {
        return call(16, null, r -> r.readInt() != 0);
    }

    @Override
    public void open() throws RemoteException
    {
        call(17, null, null);
    }

    @Override
    public void close() throws RemoteException
    {
        call(18, null, null);
    }

    @Override
    public void pause() throws RemoteException
    {
        call(19, null, null);
    }

    @Override
    public int adjustGain(int i) throws RemoteException
    {
        // This is the only method that both writes an argument and reads a result. The int goes
        // out after the token, and the new gain comes back.
        return call(45, d -> d.writeInt(i), Parcel::readInt);
    }

    @Override
    public void resume() throws RemoteException
    {
        call(21, null, null);
    }

    @Override
    public void flush() throws RemoteException
    {
        call(22, null, null);
    }

    @Override
    public float getRatio() throws RemoteException
    {
        // The stub must write a float for this code. Reading an int here would misread the same
        // bytes.
        return call(23, null, Parcel::readFloat);
    }

    @Override
    public String getUnit() throws RemoteException
    {
        return call(24, null, Parcel::readString);
    }

    @Override
    public float getSpeed() throws RemoteException
    {
        return call(25, null, Parcel::readFloat);
    }

    @Override
    public int getWidth() throws RemoteException
    {
        return call(26, null, Parcel::readInt);
    }

    @Override
    public int getHeight() throws RemoteException
    {
        return call(27, null, Parcel::readInt);
    }

    @Override
    public int getDepth() throws RemoteException
    {
        return call(28, null, Parcel::readInt);
    }

    @Override
    public String getFormat() throws RemoteException
    {
        return call(29, null, Parcel::readString);
    }

    @Override
    public String getEncoding() throws RemoteException
    {
        return call(30, null, Parcel::readString);
    }

    @Override
    public String getModel() throws RemoteException
    {
        return call(31, null, Parcel::readString);
    }

    @Override
    public String getVersion() throws RemoteException
    {
        return call(32, null, Parcel::readString);
    }

    @Override
    public String getSerial() throws RemoteException
    {
        return call(33, null, Parcel::readString);
    }

    @Override
    public String getBuildDate() throws RemoteException
    {
        return call(34, null, Parcel::readString);
    }

    @Override
    public int getState() throws RemoteException
    {
        return call(35, null, Parcel::readInt);
    }

    @Override
    public Map getSettings() throws RemoteException
    {
        // The class loader resolves any app classes among the map's values. The raw Map holds
        // whatever types the stub wrote.
        return call(37, null, r -> r.readHashMap(TsCommonProxy.class.getClassLoader()));
    }

    @Override
    public Map getProperties() throws RemoteException
    {
        // This uses the same loader and raw map as getSettings, but with code 38.
        return call(38, null, r -> r.readHashMap(TsCommonProxy.class.getClassLoader()));
    }
}
