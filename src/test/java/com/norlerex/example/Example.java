/*
 * Runs three parts in order on one Robolectric main thread. A push client connects to a local
 * server, sends info and waits for a notify. The firewall manager applies a config for an
 * installed package, then lists chains through a script. Two binder services answer through
 * asInterface. runLooperUntil drives the main looper, which is where connection events reach App.
 */
package com.norlerex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.norlerex.datausage.DataUsage;
import com.norlerex.datausage.DataUsageStub;
import com.norlerex.tcp.PushManager;
import com.norlerex.xfapp.firewall.IptablesManager;
import com.ts.main.common.ipc.TsCommon;
import com.ts.main.common.ipc.TsCommonStub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServer;

/**
 * The library's example, under Robolectric, with the stand-ins of stubs/: it prints and asserts
 * nothing. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** An app's push client. */
    static class App extends PushManager {
        /**
         * It is set in onNotify on the main looper, which here is the test thread, so
         * runLooperUntil sees it without extra locking.
         */
        boolean notified = false;

        @Override
        protected void onPushVer(JSONObject extra) {
            System.out.println("app: push_ver " + extra);
        }

        @Override
        protected void onNotify(String content, JSONObject extra) {
            System.out.println("app: notify " + content + " " + extra);
            notified = true;
        }

        @Override
        protected void onErrCmd(int errCode) {
            System.out.println("app: error " + errCode);
        }

        boolean isOnline() {
            return online;
        }
    }

    /** A data usage service: 2 MB a day, the last 30 days by default, of 1 GB; 1 KB per letter of an app's name. */
    static class Usage extends DataUsageStub {
        @Override public IBinder asBinder() { return this; }
        /**
         * 30 days gives 30 * 2097152 = 62914560 bytes.
         */
        @Override public long queryUsage() { return queryUsageRange(0, 30 * 86400000L); }
        /**
         * Integer division drops a partial day, so 1.5 days counts as 1 day, or 2097152 bytes.
         */
        @Override public long queryUsageRange(long begin, long end) { return (end - begin) / 86400000L * 2097152L; }
        /**
         * A 16-letter name gives 16384 bytes.
         */
        @Override public long queryAppUsage(String app) { return app.length() * 1024L; }
        @Override public long queryAppUsageRange(String app, long begin, long end) { return queryAppUsage(app); }
        /**
         * 1073741824 - 62914560 = 1010827264 bytes remain.
         */
        @Override public long queryRemaining() { return 1073741824L - queryUsage(); }
        @Override public long queryRemainingRange(long begin, long end) { return 1073741824L - queryUsageRange(begin, end); }
        @Override public long queryAppRemaining(String app) { return 1073741824L - queryAppUsage(app); }
        @Override public long queryAppRemainingRange(String app, long begin, long end) { return queryAppRemaining(app); }
    }

    /** A device service: setters keep their values among the settings. */
    static class Device extends TsCommonStub {
        /**
         * All setters write into this one map, getCount returns its size and reset() empties it.
         */
        final Map<String, Object> settings = new HashMap<>();
        int gain = 10;
        String state = "stopped";

        @Override public IBinder asBinder() { return this; }
        @Override public int getMode() { return 1; }
        @Override public int getIndex() { return 0; }
        @Override public int getLevel() { return 3; }
        @Override public int getCount() { return settings.size(); }
        @Override public int getTimeout() { return 30; }
        @Override public boolean isEnabled() { return true; }
        /**
         * This is true only after start() or resume(). open(), pause() and close() make it false
         * again.
         */
        @Override public boolean isReady() { return state.equals("started"); }
        @Override public String getPath() { return "/dev/ts0"; }
        @Override public String getLabel() { return "main"; }
        @Override public String getTitle() { return "Example device"; }
        @Override public int getCode() { return 200; }
        @Override public void start() { state = "started"; }
        @Override public void setBrightness(int i) { settings.put("brightness", i); }
        @Override public void setSource(String s) { settings.put("source", s); }
        @Override public void stop() { state = "stopped"; }
        @Override public void setVolume(int i) { settings.put("volume", i); }
        @Override public void setTarget(String s) { settings.put("target", s); }
        @Override public void reset() { settings.clear(); }
        @Override public void setDelay(int i) { settings.put("delay", i); }
        @Override public void save() { }
        @Override public void setChannel(int i) { settings.put("channel", i); }
        /**
         * A default stands in when the key is absent. The cast holds because setPosition only ever
         * stores an Integer.
         */
        @Override public int getPosition() { return (Integer) settings.getOrDefault("position", 0); }
        @Override public void setPosition(int i) { settings.put("position", i); }
        @Override public int getOffset() { return (Integer) settings.getOrDefault("offset", 0); }
        @Override public void setOffset(int i) { settings.put("offset", i); }
        @Override public int getScale() { return (Integer) settings.getOrDefault("scale", 1); }
        @Override public void setScale(int i) { settings.put("scale", i); }
        @Override public int getGain() { return gain; }
        /**
         * This is true in every state except "paused", including "stopped".
         */
        @Override public boolean isActive() { return !state.equals("paused"); }
        @Override public boolean isVisible() { return true; }
        @Override public boolean isLocked() { return false; }
        @Override public boolean isConnected() { return state.equals("open"); }
        @Override public boolean isSupported() { return true; }
        @Override public void open() { state = "open"; }
        @Override public void close() { state = "closed"; }
        @Override public void pause() { state = "paused"; }
        /**
         * It returns the new gain, so the first call with 5 gives 15.
         */
        @Override public int adjustGain(int i) { return gain += i; }
        @Override public void resume() { state = "started"; }
        @Override public void flush() { }
        @Override public float getRatio() { return 1.5f; }
        @Override public String getUnit() { return "dB"; }
        @Override public float getSpeed() { return 0.5f; }
        @Override public int getWidth() { return 1280; }
        @Override public int getHeight() { return 720; }
        @Override public int getDepth() { return 24; }
        @Override public String getFormat() { return "RGB"; }
        @Override public String getEncoding() { return "UTF-8"; }
        @Override public String getModel() { return "TS-1"; }
        @Override public String getVersion() { return "1.0"; }
        @Override public String getSerial() { return "0001"; }
        @Override public String getBuildDate() { return "2026-12-15"; }
        @Override public int getState() { return state.hashCode(); }
        /**
         * The live map is returned, so a caller in the same process sees later changes.
         */
        @Override public Map getSettings() { return settings; }
        /**
         * Each call builds a new map with only the current state.
         */
        @Override public Map getProperties() { Map map = new HashMap(); map.put("state", state); return map; }
    }

    /**
     * It polls at most 1000 times with 10 ms sleeps, about ten seconds, and returns without
     * failing if done never turns true. idle() runs the messages posted to the main looper, which
     * is the only way posted callbacks reach App here.
     */
    private static void runLooperUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("== push client and the stand-in server (push.example:8008)");
        PushServer server = new PushServer(8008, "Test1234567890");
        App app = new App();
        // Connecting is asynchronous, so the next line waits until online turns true.
        app.connect();
        runLooperUntil(app::isOnline);
        app.sendInfo("{\"battery\":80}");
        // The server pushes a notify, and the wait below ends when onNotify sets notified.
        server.command("notify hello {\"from\":\"server\"}");
        runLooperUntil(() -> app.notified);
        // The client closes its side before the server shuts down.
        app.disconnect();
        server.close();

        System.out.println("== firewall, against stubs/iptables");
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.mail";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = 10042;
        // The installed package gives the manager a uid, 10042, to look up for the name used in
        // the config.
        shadowOf(ctx.getPackageManager()).installPackage(info);
        System.out.println("applyConfig: " + IptablesManager.applyConfig(ctx, new JSONObject(
                "{\"wifi\":{\"mode\":-20,\"wlist\":[],\"nolimit\":[\"com.example.mail\"]},"
                + "\"mobile\":{\"mode\":0,\"wlist\":[\"com.example.mail\"],\"nolimit\":[]}}")));
        StringBuilder chains = new StringBuilder();
        IptablesManager.runScript(ctx, "iptables -L droidwall-3g; iptables -L norlerex-limit-wifi", chains, 5000, false);
        System.out.print(chains);

        System.out.println("== binder interfaces");
        // On a local stub asInterface returns the object itself, so these calls run directly.
        DataUsage usage = DataUsageStub.asInterface(new Usage());
        // This prints usage 62914560, remaining 1010827264 and mail 16384, because a range of one
        // day does not change the per-app figure.
        System.out.println("usage " + usage.queryUsage() + ", remaining " + usage.queryRemaining()
                + ", mail " + usage.queryAppUsageRange("com.example.mail", 0, 86400000L));
        TsCommon device = TsCommonStub.asInterface(new Device());
        // After start() the state is "started", so isReady below is true.
        device.start();
        device.setVolume(7);
        device.setSource("hdmi");
        // The settings hold volume 7 and source hdmi, in the HashMap's own order.
        System.out.println(device.getModel() + " " + device.getWidth() + "x" + device.getHeight() + ", ready "
                + device.isReady() + ", gain " + device.adjustGain(5) + ", ratio " + device.getRatio()
                + ", settings " + device.getSettings());
    }
}
