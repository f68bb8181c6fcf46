/*
 * Declares the calls one process can make on a service in another process over Binder. They are
 * void commands, setters that take one int or String, getters that return an int, float, boolean,
 * String or raw Map, and one int-in, int-out call. Every method can throw RemoteException, because
 * a call may cross a process boundary and the link can fail. TsCommonStub gives each of the 54
 * methods its own transaction number and sends incoming calls to an implementation. asInterface
 * returns callers either that implementation or a TsCommonProxy.
 */
package com.ts.main.common.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface TsCommon extends IInterface
{

    int getMode() throws RemoteException;

    int getIndex() throws RemoteException;

    int getLevel() throws RemoteException;

    int getCount() throws RemoteException;

    int getTimeout() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isReady() throws RemoteException;

    String getPath() throws RemoteException;

    String getLabel() throws RemoteException;

    String getTitle() throws RemoteException;

    int getCode() throws RemoteException;

    void start() throws RemoteException;

    void setBrightness(int brightness) throws RemoteException;

    void setSource(String source) throws RemoteException;

    void stop() throws RemoteException;

    void setVolume(int volume) throws RemoteException;

    void setTarget(String target) throws RemoteException;

    void reset() throws RemoteException;

    void setDelay(int delay) throws RemoteException;

    void save() throws RemoteException;

    void setChannel(int channel) throws RemoteException;

    int getPosition() throws RemoteException;

    void setPosition(int position) throws RemoteException;

    int getOffset() throws RemoteException;

    void setOffset(int offset) throws RemoteException;

    int getScale() throws RemoteException;

    void setScale(int scale) throws RemoteException;

    int getGain() throws RemoteException;

    boolean isActive() throws RemoteException;

    boolean isVisible() throws RemoteException;

    boolean isLocked() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isSupported() throws RemoteException;

    void open() throws RemoteException;

    void close() throws RemoteException;

    void pause() throws RemoteException;
    
    /**
     * The only method that both takes an argument and returns a value. In the stub, code 45 reads
     * the int argument from the request and writes the int result back in the same transaction.
     */
    int adjustGain(int i) throws RemoteException;

    void resume() throws RemoteException;

    void flush() throws RemoteException;

    float getRatio() throws RemoteException;

    String getUnit() throws RemoteException;

    float getSpeed() throws RemoteException;

    int getWidth() throws RemoteException;

    int getHeight() throws RemoteException;

    int getDepth() throws RemoteException;

    String getFormat() throws RemoteException;

    String getEncoding() throws RemoteException;

    String getModel() throws RemoteException;

    String getVersion() throws RemoteException;

    String getSerial() throws RemoteException;

    String getBuildDate() throws RemoteException;

    int getState() throws RemoteException;

    /**
     * These raw Map results are written with Parcel.writeMap, so every key and value must be a
     * type Parcel can write, or marshalling fails at runtime on the service side.
     */
    Map getSettings() throws RemoteException;

    Map getProperties() throws RemoteException;
}
