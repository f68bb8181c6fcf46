/*
 * Checks the firewall rules IptablesManager writes by reading back the per-chain files. setUp
 * installs four packages into Robolectric's package manager, two of them sharing uid 10003, and
 * deletes every chain file, so each test starts with no chains. The tests cover applyConfig's
 * per-network modes, direct applyRules and clearRules, runScript's output, exit code and timeout,
 * and the uid lookups by package name.
 */
package com.norlerex.xfapp.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against stubs/iptables, first on the tests' PATH, keeping its chains in $IPTABLES_STUB_DIR. */
@RunWith(RobolectricTestRunner.class)
public class IptablesManagerTest {
    /**
     * new File throws NullPointerException when IPTABLES_STUB_DIR is unset, so then every test
     * fails at construction.
     */
    private final File chains = new File(System.getenv("IPTABLES_STUB_DIR"));
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        install("com.a", 10001);
        install("com.b", 10002);
        install("com.c", 10003);
        // A second package on uid 10003, so getUidsExcluding must not list that uid twice.
        install("com.c.shared", 10003);
        File[] files = chains.listFiles();
        // listFiles gives null when the directory is missing, which counts as no files.
        // Files.delete also removes the empty directory one test leaves in place of
        // droidwall-reject.
        for (File file : files == null ? new File[0] : files) {
            Files.delete(file.toPath());
        }
    }

    private void install(String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /**
     * Files.readAllBytes throws when the file is missing, so assertEquals("", chain(x)) proves a
     * chain exists and is empty, not merely absent.
     */
    private String chain(String name) throws Exception {
        return new String(Files.readAllBytes(new File(chains, name).toPath()));
    }

    /**
     * The list arguments are spliced in as raw JSON text, for example ["com.a"]. Each network gets
     * mode, wlist and nolimit.
     */
    private static JSONObject config(int wifiMode, String wifiList, String wifiNolimit, int mobileMode,
            String mobileList, String mobileNolimit) throws Exception {
        return new JSONObject("{\"wifi\":{\"mode\":" + wifiMode + ",\"wlist\":" + wifiList + ",\"nolimit\":" + wifiNolimit
                + "},\"mobile\":{\"mode\":" + mobileMode + ",\"wlist\":" + mobileList + ",\"nolimit\":" + mobileNolimit + "}}");
    }

    @Test
    public void applyConfigFollowsEachModeAndReplacesThePreviousRules() throws Exception {
        // wifi 0: deny all but com.a; mobile 50: deny all but com.a and com.b, limit all but com.c.
        assertTrue(IptablesManager.applyConfig(ctx, config(0, "[\"com.a\"]", "[\"com.b\"]", 50,
                "[\"com.a\",\"com.b\"]", "[\"com.c\"]")));
        String wifi = chain("droidwall-wifi");
        // Under mode 0, com.a (10001) gets no rule while 10002 and 10003 jump to droidwall-reject.
        // The trailing space keeps the check from matching a longer uid that starts with 10001.
        assertFalse(wifi.contains("--uid-owner 10001 "));
        assertTrue(wifi.contains("-A droidwall-wifi -m owner --uid-owner 10002 -j droidwall-reject"));
        assertTrue(wifi.contains("--uid-owner 10003 "));
        // Mode 0 leaves the wifi limit chain empty, so its nolimit list writes no rules.
        assertEquals("", chain("norlerex-limit-wifi"));
        String mobile = chain("droidwall-3g");
        assertFalse(mobile.contains("--uid-owner 10001 ") || mobile.contains("--uid-owner 10002 "));
        // Mode 50 whitelists com.a and com.b and also limits traffic. 10003 is rejected, and in
        // the limit chain it returns before the rate rule, whose rate is the mode value, 50/s.
        assertTrue(mobile.contains("-A droidwall-3g -m owner --uid-owner 10003 -j droidwall-reject"));
        assertEquals("-A norlerex-limit-3g -m owner --uid-owner 10003 -j RETURN\n"
                + "-A norlerex-limit-3g -m limit --limit 50/s -j ACCEPT\n"
                + "-A norlerex-limit-3g -j DROP\n", chain("norlerex-limit-3g"));
        assertEquals("-A droidwall-forward -j droidwall-reject\n", chain("droidwall-forward"));
        assertEquals("-A droidwall-reject -j REJECT\n", chain("droidwall-reject"));

        // wifi -30: limit only, com.b exempt; mobile -1: nothing.
        assertTrue(IptablesManager.applyConfig(ctx, config(-30, "[\"com.a\"]", "[\"com.b\"]", -1, "[]", "[]")));
        // Mode -30 limits only, at 30/s with com.b (10002) exempt, and its wlist of com.a writes
        // no rule. Mode -1 leaves the mobile chains empty.
        assertEquals("", chain("droidwall-wifi") + chain("droidwall-3g") + chain("norlerex-limit-3g"));
        assertEquals("-A norlerex-limit-wifi -m owner --uid-owner 10002 -j RETURN\n"
                + "-A norlerex-limit-wifi -m limit --limit 30/s -j ACCEPT\n"
                + "-A norlerex-limit-wifi -j DROP\n", chain("norlerex-limit-wifi"));
        // The forward reject rule from the first config is gone now that neither network
        // whitelists.
        assertEquals("", chain("droidwall-forward"));
        // After two applies the jumps from OUTPUT and INPUT each appear once, so applying replaces
        // earlier rules rather than adding to them.
        assertEquals("-A OUTPUT -j droidwall\n", chain("OUTPUT"));
        assertEquals("-A INPUT -j droidwall-input\n-A INPUT -j norlerex-limit\n", chain("INPUT"));

        // Both -1 clears.
        assertTrue(IptablesManager.applyConfig(ctx, config(-1, "[]", "[]", -1, "[]", "[]")));
        // Cleared chains are emptied but still exist, since chain() reads them without error.
        assertEquals("", chain("norlerex-limit-wifi") + chain("droidwall-reject") + chain("droidwall"));
    }

    @Test
    public void configMissingAKeyIsRefused() throws Exception {
        // wifi lacks nolimit, so the whole config is refused before any rule is written: not even
        // the droidwall chain file appears.
        assertFalse(IptablesManager.applyConfig(ctx, new JSONObject("{\"wifi\":{\"mode\":0,\"wlist\":[]},"
                + "\"mobile\":{\"mode\":0,\"wlist\":[],\"nolimit\":[]}}")));
        assertFalse(new File(chains, "droidwall").exists());
    }

    @Test
    public void applyRulesAndClearRulesDirectly() throws Exception {
        // The first list becomes reject rules in the wifi chain. Every other argument is null, and
        // the forward and wifi limit chains stay empty.
        assertTrue(IptablesManager.applyRules(ctx, Collections.singletonList(10001), null, null, null, null, null));
        assertEquals("-A droidwall-wifi -m owner --uid-owner 10001 -j droidwall-reject\n", chain("droidwall-wifi"));
        assertEquals("", chain("droidwall-forward") + chain("norlerex-limit-wifi"));
        // The main chains send wlan+ output to the wifi chain and rmnet+ input to the mobile
        // chain.
        assertTrue(chain("droidwall").contains("-A droidwall -o wlan+ -j droidwall-wifi"));
        assertTrue(chain("droidwall-input").contains("-A droidwall-input -i rmnet+ -j droidwall-3g"));
        assertTrue(IptablesManager.clearRules(ctx));
        assertEquals("", chain("droidwall-wifi") + chain("droidwall") + chain("droidwall-reject"));
        // A null context fails at once.
        assertFalse(IptablesManager.applyRules(null, null, null, null, null, null, null));
        // A chain the firewall refuses to create stops the script, and that is a failure.
        Files.delete(new File(chains, "droidwall-reject").toPath());
        // An empty directory in place of the file cannot be written as a chain. setUp's
        // Files.delete removes it before the next test.
        assertTrue(new File(chains, "droidwall-reject").mkdir());
        assertFalse(IptablesManager.applyRules(ctx, Collections.singletonList(10001), null, null, null, null, null));
    }

    @Test
    public void runScriptGivesOutputAndExitCodeAndStopsAtItsTimeout() {
        StringBuilder res = new StringBuilder();
        // The 5-argument form takes a timeout in ms. stdout and stderr both land in res, in the
        // order written, and the exit code 3 is returned.
        assertEquals(3, IptablesManager.runScript(ctx, "echo out; echo err >&2; exit 3", res, 5000, false));
        assertEquals("out\nerr\n", res.toString());
        res.setLength(0);
        // Under the 3-argument form, the script reports uid 0.
        assertEquals(0, IptablesManager.runScript(ctx, "id -u", res));
        assertEquals("0\n", res.toString());
        res.setLength(0);
        long start = System.currentTimeMillis();
        // At the 500 ms timeout the script is stopped and -1 is returned, long before its 20 s
        // sleep ends. Output written before the stop stays in res.
        assertEquals(-1, IptablesManager.runScript(ctx, "echo started; sleep 20", res, 500, false));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(res.toString().startsWith("started\n"));
    }

    @Test
    public void uidsOfPackagesAndOfAllButSome() {
        // The uids of known packages come back in the order asked, com.b before com.a, and unknown
        // names are skipped.
        List uids = IptablesManager.getPackageUids(ctx, Arrays.asList("com.b", "com.missing", "com.a"));
        assertEquals(Arrays.asList(10002, 10001), uids);
        // The result is null, not an empty list, when no name resolves or the list itself is null.
        assertNull(IptablesManager.getPackageUids(ctx, Collections.singletonList("com.missing")));
        assertNull(IptablesManager.getPackageUids(ctx, null));
        List others = IptablesManager.getUidsExcluding(ctx, Arrays.asList("com.a", "com.b", "com.missing"));
        assertFalse(others.contains(10001) || others.contains(10002));
        // com.c and com.c.shared share one uid.
        assertEquals(1, Collections.frequency(others, 10003));
        // A null exclusion list leaves every installed uid in.
        assertTrue(IptablesManager.getUidsExcluding(ctx, null).containsAll(Arrays.asList(10001, 10002, 10003)));
    }
}
