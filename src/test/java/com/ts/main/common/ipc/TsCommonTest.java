/*
 * Checks the TsCommon binder plumbing under Robolectric, which supplies Parcel and Binder. A
 * Service subclass of TsCommonStub records each call and derives its answer from the method's
 * name. Every method TsCommon declares is called once directly and once through a TsCommonProxy
 * wrapping the same service; both calls must give equal results and record the same calls. A
 * transaction carrying another interface's token must come back as a SecurityException in the
 * reply, with no service method run.
 */
package com.ts.main.common.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TsCommonTest
{
    /** A service writer's stub: it records each call, and each getter answers from its own name. */
    static class Service extends TsCommonStub
    {
        /**
         * Call names in order. Setters and adjustGain append their argument too, so the argument
         * that crossed the proxy is compared as well.
         */
        final List<String> calls = new ArrayList<>();

        void call(String name) { calls.add(name); }
        /**
         * Values depend only on the name, so a proxy that routed a call to the wrong method would
         * show a different recorded name and most likely a different result.
         */
        int number(String name) { call(name); return name.hashCode(); }
        /**
         * An even name length gives true: isActive (8 letters) gives true and isReady (7) gives
         * false, so both values cross the proxy.
         */
        boolean flag(String name) { call(name); return name.length() % 2 == 0; }
        /**
         * getRatio, 8 letters, gives 1.0f.
         */
        float ratio(String name) { call(name); return name.length() / 8f; }
        String text(String name) { call(name); return name + "?"; }
        /**
         * The map mixes a String value and an Integer value, so the proxy must carry both kinds
         * back intact.
         */
        Map map(String name)
        {
            call(name);
            Map map = new HashMap();
            map.put("name", name);
            map.put("size", name.length());
            return map;
        }

        /**
         * Returning this lets asInterface hand back the local object itself, which the first
         * assertion checks.
         */
        @Override public IBinder asBinder() { return this; }
        @Override public int getMode() { return number("getMode"); }
        @Override public int getIndex() { return number("getIndex"); }
        @Override public int getLevel() { return number("getLevel"); }
        @Override public int getCount() { return number("getCount"); }
        @Override public int getTimeout() { return number("getTimeout"); }
        @Override public boolean isEnabled() { return flag("isEnabled"); }
        @Override public boolean isReady() { return flag("isReady"); }
        @Override public String getPath() { return text("getPath"); }
        @Override public String getLabel() { return text("getLabel"); }
        @Override public String getTitle() { return text("getTitle"); }
        @Override public int getCode() { return number("getCode"); }
        @Override public void start() { call("start"); }
        @Override public void setBrightness(int value) { calls.add("setBrightness " + value); }
        @Override public void setSource(String value) { calls.add("setSource " + value); }
        @Override public void stop() { call("stop"); }
        @Override public void setVolume(int value) { calls.add("setVolume " + value); }
        @Override public void setTarget(String value) { calls.add("setTarget " + value); }
        @Override public void reset() { call("reset"); }
        @Override public void setDelay(int value) { calls.add("setDelay " + value); }
        @Override public void save() { call("save"); }
        @Override public void setChannel(int value) { calls.add("setChannel " + value); }
        @Override public int getPosition() { return number("getPosition"); }
        @Override public void setPosition(int value) { calls.add("setPosition " + value); }
        @Override public int getOffset() { return number("getOffset"); }
        @Override public void setOffset(int value) { calls.add("setOffset " + value); }
        @Override public int getScale() { return number("getScale"); }
        @Override public void setScale(int value) { calls.add("setScale " + value); }
        @Override public int getGain() { return number("getGain"); }
        @Override public boolean isActive() { return flag("isActive"); }
        @Override public boolean isVisible() { return flag("isVisible"); }
        @Override public boolean isLocked() { return flag("isLocked"); }
        @Override public boolean isConnected() { return flag("isConnected"); }
        @Override public boolean isSupported() { return flag("isSupported"); }
        @Override public void open() { call("open"); }
        @Override public void close() { call("close"); }
        @Override public void pause() { call("pause"); }
        /**
         * Returns twice the argument, so both the argument and the result must cross the proxy: -7
         * gives -14.
         */
        @Override public int adjustGain(int gain) { calls.add("adjustGain " + gain); return gain * 2; }
        @Override public void resume() { call("resume"); }
        @Override public void flush() { call("flush"); }
        @Override public float getRatio() { return ratio("getRatio"); }
        @Override public String getUnit() { return text("getUnit"); }
        @Override public float getSpeed() { return ratio("getSpeed"); }
        @Override public int getWidth() { return number("getWidth"); }
        @Override public int getHeight() { return number("getHeight"); }
        @Override public int getDepth() { return number("getDepth"); }
        @Override public String getFormat() { return text("getFormat"); }
        @Override public String getEncoding() { return text("getEncoding"); }
        @Override public String getModel() { return text("getModel"); }
        @Override public String getVersion() { return text("getVersion"); }
        @Override public String getSerial() { return text("getSerial"); }
        @Override public String getBuildDate() { return text("getBuildDate"); }
        @Override public int getState() { return number("getState"); }
        @Override public Map getSettings() { return map("getSettings"); }
        @Override public Map getProperties() { return map("getProperties"); }
    }

    @Test
    public void everyCallAnswersInProcessAndThroughTheProxy() throws Exception
    {
        Service service = new Service();
        assertSame(service, TsCommonStub.asInterface(service));
        assertNull(TsCommonStub.asInterface(null));
        TsCommon proxy = new TsCommonProxy(service);
        // getDeclaredMethods lists TsCommon's own methods in no fixed order. Each pass stands
        // alone, because calls is cleared before every invocation.
        for(Method method : TsCommon.class.getDeclaredMethods())
        {
            Object[] args = new Object[method.getParameterCount()];
            // Only the first parameter gets a value: -7 for an int, so a lost sign would show, and
            // "value" otherwise. Any further parameter stays null.
            if(args.length > 0)
                args[0] = method.getParameterTypes()[0] == int.class ? (Object) (-7) : "value";
            service.calls.clear();
            // The direct call gives the expected result and call list, and the proxy call must
            // match both. equals compares the maps entry by entry and the floats exactly.
            Object expected = method.invoke(service, args);
            List<String> expectedCalls = new ArrayList<>(service.calls);
            service.calls.clear();
            assertEquals(method.getName(), expected, method.invoke(proxy, args));
            assertEquals(method.getName(), expectedCalls, service.calls);
        }
        assertEquals(-14, proxy.adjustGain(-7));
        // A null String must reach the service as null, recorded as "setTarget null", not as an
        // empty string.
        proxy.setTarget(null);
        assertEquals("setTarget null", service.calls.get(service.calls.size() - 1));
    }

    @Test
    public void callForAnotherInterfaceIsRefused() throws Exception
    {
        Service service = new Service();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token names another interface, so the stub must refuse the call.
        data.writeInterfaceToken("com.norlerex.nethelper.DataUsage");
        data.writeInt(5);
        // flags 0 makes a two-way call, so the refusal is written into reply and transact itself
        // does not throw. readException then rethrows it as a SecurityException.
        service.transact(5, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        // calls stays empty, so no service method ran.
        assertEquals(new ArrayList<String>(), service.calls);
    }
}
