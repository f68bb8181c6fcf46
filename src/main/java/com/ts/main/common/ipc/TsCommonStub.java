/*
 * Receives Binder transactions on the service side and turns each numbered request into a call on
 * a TsCommon method that a subclass implements. For each numbered case the stub checks the
 * interface token, reads any int or String argument from the data parcel, calls the method, writes
 * a no-exception header to the reply, and then writes the result if there is one. asInterface is
 * the client-side entry: it hands back the local object when the binder lives in the same process,
 * and otherwise wraps it in a TsCommonProxy. The transaction numbers and the read/write order of
 * each case form a wire contract that both sides must share.
 */
package com.ts.main.common.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Abstract because it implements none of the TsCommon methods itself; a concrete subclass supplies
 * them and inherits the dispatch in onTransact.
 */
public abstract class TsCommonStub extends Binder implements TsCommon
{

    public TsCommonStub()
    {
        // Registers this object, so asInterface returns it as is in the same process.
        attachInterface(this, "com.ts.main.common.ITsCommon");
    }

    /**
     * Returns null for a null binder, so callers must check the result before use.
     */
    public static TsCommon asInterface(IBinder binder)
    {
        if(binder == null)
            return null;
        // Finds the object that the constructor registered under this descriptor; this works only
        // when the binder is a stub in this same process, and for a binder from another process it
        // yields null.
        IInterface iInterface = binder.queryLocalInterface("com.ts.main.common.ITsCommon");
        // The instanceof check covers a local object registered under this descriptor that does
        // not implement TsCommon; casting it would throw ClassCastException, so such a binder is
        // wrapped instead, like a remote one.
        if(iInterface == null || !(iInterface instanceof TsCommon))
            return new TsCommonProxy(binder);
        else
            return (TsCommon)iInterface;
    }

    /**
     * For remote calls this runs on a Binder thread of the service process, so a subclass's
     * methods may be entered from several threads at once. Each handled code returns true.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
    {
        // The codes do not follow the interface's declaration order: setBrightness is 1 and
        // getMode is 43. The sender fixes the numbering, so renumbering a case breaks any caller
        // built against the old numbers, and a new method needs a new number after 54.
        switch(code)
        {
        // It answers with the descriptor and skips enforceInterface, because this request carries
        // no interface token.
        case INTERFACE_TRANSACTION:
            reply.writeString("com.ts.main.common.ITsCommon");
            return true;

        case 1:
            // Reads the token from the head of the parcel and throws SecurityException if it is
            // not this descriptor. It must come before any argument read, because the token comes
            // first in the data.
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // Example: a request with code 1 whose data holds the token and then the int 80 calls
            // setBrightness(80), and the reply carries only the header.
            setBrightness(data.readInt());
            // Written after the call, so if setBrightness throws, this line is never reached and
            // the success header appears only when the call returns normally.
            reply.writeNoException();
            return true;

        case 2:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            start();
            reply.writeNoException();
            return true;

        case 3:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            stop();
            reply.writeNoException();
            return true;

        case 4:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            reset();
            reply.writeNoException();
            return true;

        case 5:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            setVolume(data.readInt());
            reply.writeNoException();
            return true;

        case 6:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            setDelay(data.readInt());
            reply.writeNoException();
            return true;

        case 7:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            save();
            reply.writeNoException();
            return true;

        case 8:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // Getter cases call the method first and then write the header ahead of the value, so
            // the reader must consume the header before reading the int.
            int position = getPosition();
            reply.writeNoException();
            reply.writeInt(position);
            return true;

        case 9:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int offset = getOffset();
            reply.writeNoException();
            reply.writeInt(offset);
            return true;

        case 10:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int scale = getScale();
            reply.writeNoException();
            reply.writeInt(scale);
            return true;

        case 11:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int currentGain = getGain();
            reply.writeNoException();
            reply.writeInt(currentGain);
            return true;

        case 12:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean active = isActive();
            reply.writeNoException();
            // A boolean travels as the int 1 or 0, with no separate boolean write, so the reading
            // side must read an int and treat nonzero as true.
            reply.writeInt(active ? 1 : 0);
            return true;

        case 13:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean visible = isVisible();
            reply.writeNoException();
            reply.writeInt(visible ? 1 : 0);
            return true;

        case 14:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean locked = isLocked();
            reply.writeNoException();
            reply.writeInt(locked ? 1 : 0);
            return true;

        case 15:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean connected = isConnected();
            reply.writeNoException();
            reply.writeInt(connected ? 1 : 0);
            return true;

        case 16:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean supported = isSupported();
            reply.writeNoException();
            reply.writeInt(supported ? 1 : 0);
            return true;

        case 17:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            open();
            reply.writeNoException();
            return true;

        case 18:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            close();
            reply.writeNoException();
            return true;

        case 19:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            pause();
            reply.writeNoException();
            return true;

        case 20:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            setChannel(data.readInt());
            reply.writeNoException();
            return true;

        case 21:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            resume();
            reply.writeNoException();
            return true;

        case 22:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            flush();
            reply.writeNoException();
            return true;

        case 23:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            float ratio = getRatio();
            reply.writeNoException();
            // Written with writeFloat, so the reader must use readFloat; reading these four bytes
            // as an int would misread the value.
            reply.writeFloat(ratio);
            return true;

        case 24:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String unit = getUnit();
            reply.writeNoException();
            // writeString accepts null, so a null unit reaches the caller as null.
            reply.writeString(unit);
            return true;

        case 25:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            float speed = getSpeed();
            reply.writeNoException();
            reply.writeFloat(speed);
            return true;

        case 26:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int width = getWidth();
            reply.writeNoException();
            reply.writeInt(width);
            return true;

        case 27:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int height = getHeight();
            reply.writeNoException();
            reply.writeInt(height);
            return true;

        case 28:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int depth = getDepth();
            reply.writeNoException();
            reply.writeInt(depth);
            return true;

        case 29:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String format = getFormat();
            reply.writeNoException();
            reply.writeString(format);
            return true;

        case 30:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String encoding = getEncoding();
            reply.writeNoException();
            reply.writeString(encoding);
            return true;

        case 31:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String model = getModel();
            reply.writeNoException();
            reply.writeString(model);
            return true;

        case 32:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String version = getVersion();
            reply.writeNoException();
            reply.writeString(version);
            return true;

        case 33:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String serial = getSerial();
            reply.writeNoException();
            reply.writeString(serial);
            return true;

        case 34:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String buildDate = getBuildDate();
            reply.writeNoException();
            reply.writeString(buildDate);
            return true;

        case 35:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int state = getState();
            reply.writeNoException();
            reply.writeInt(state);
            return true;

        case 36:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // setPosition is 36 while getPosition is 8; getter and setter pairs are not numbered
            // next to each other, so look a case up by its method.
            setPosition(data.readInt());
            reply.writeNoException();
            return true;

        case 37:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            Map settings = getSettings();
            reply.writeNoException();
            // writeMap writes each entry through writeValue, so an unsupported key or value type
            // throws here, inside the service.
            reply.writeMap(settings);
            return true;

        case 38:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            Map properties = getProperties();
            reply.writeNoException();
            reply.writeMap(properties);
            return true;

        case 39:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // readString yields null if the caller wrote null, so a subclass's setSource has to
            // cope with a null source.
            setSource(data.readString());
            reply.writeNoException();
            return true;

        case 40:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            setTarget(data.readString());
            reply.writeNoException();
            return true;

        case 41:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            setOffset(data.readInt());
            reply.writeNoException();
            return true;

        case 42:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            setScale(data.readInt());
            reply.writeNoException();
            return true;
            
        case 43:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int mode = getMode();
            reply.writeNoException();
            reply.writeInt(mode);
            return true;
            
        case 44:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int index = getIndex();
            reply.writeNoException();
            reply.writeInt(index);
            return true;
            
        case 45:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // Example: data holding the token and then 3 calls adjustGain(3); if that returns 7,
            // the reply holds the header followed by 7.
            int gain = adjustGain(data.readInt());
            reply.writeNoException();
            reply.writeInt(gain);
            return true;
            
        case 46:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int level = getLevel();
            reply.writeNoException();
            reply.writeInt(level);
            return true;
            
        case 47:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int count = getCount();
            reply.writeNoException();
            reply.writeInt(count);
            return true;
            
        case 48:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            int timeout = getTimeout();
            reply.writeNoException();
            reply.writeInt(timeout);
            return true;
            
        case 49:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean enabled = isEnabled();
            reply.writeNoException();
            reply.writeInt(enabled ? 1 : 0);
            return true;
            
        case 50:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            boolean ready = isReady();
            reply.writeNoException();
            reply.writeInt(ready ? 1 : 0);
            return true;
            
        case 51:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // Like the other String getters, a null path is passed through to the caller as null.
            String path = getPath();
            reply.writeNoException();
            reply.writeString(path);
            return true;
            
        case 52:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String label = getLabel();
            reply.writeNoException();
            reply.writeString(label);
            return true;
            
        case 53:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            String title = getTitle();
            reply.writeNoException();
            reply.writeString(title);
            return true;
            
        case 54:
            data.enforceInterface("com.ts.main.common.ITsCommon");
            // Named code2 because code is already the onTransact parameter in scope, and
            // redeclaring it would not compile.
            int code2 = getCode();
            reply.writeNoException();
            reply.writeInt(code2);
            return true;
        }
        // Any code no case matches is passed to Binder.onTransact, which returns false for codes
        // it does not recognise.
        return super.onTransact(code, data, reply, flags);
    }
}
