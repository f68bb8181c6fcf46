/*
 * Builds iptables shell scripts from per-network settings and runs them in a background shell to
 * block apps by uid and to rate-limit incoming traffic. applyConfig reads a JSON object with wifi
 * and mobile sections. It turns package-name lists into uid lists through getUidsExcluding and
 * getPackageUids. It then hands the result to applyRules, or to clearRules when both sections are
 * switched off. applyRules and clearRules prefix their commands with getScriptHeader and pass the
 * text to runScript, which gives a cache-directory file, the script and an output buffer to
 * ShellRunner and waits for it. No state is kept between calls, and the script built by applyRules
 * flushes and rebuilds its own chains each time.
 */
package com.norlerex.xfapp.firewall;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类 实现一些基本的操作 通过方法 runScript() 实现运行iptables命令等等
 */
public final class IptablesManager {
    /**
     * 直接执行iptables命令
     * @param ctx 上下文
     * @param script 命令
     * @param res 命令执行反馈结果
     * @return 命令执行的退出code
     */
    static public int runScript(Context ctx, String script, StringBuilder res) {
        // Defaults to a 40000 ms wait, so a stuck shell is given up on after 40 seconds.
        return runScript(ctx, script, res, 40000L);
    }

    /**
     * 直接执行iptables命令 可以设置延时
     * @param ctx 上下文
     * @param script 命令
     * @param res 命令执行反馈结果
     * @param maxDelta 最大延时
     * @return 命令执行的退出code
     */
    static public int runScript(Context ctx, String script, StringBuilder res, long maxDelta){
        // Always asks for root; only the five-argument form lets a caller run without it.
        return runScript(ctx, script, res, maxDelta, true);
    }

    /**
     * Blocks the calling thread until the shell thread ends or maxTime milliseconds pass; a
     * maxTime of zero or less waits with no limit. The returned value is whatever ShellRunner
     * holds in exitcode at that moment, even after a timeout.
     */
    static public int runScript(Context ctx, String script, StringBuilder res, long maxTime, boolean useRoot) {
        // 缓存目录下的脚本文件
        File file = new File(ctx.getCacheDir(), "droidwall.sh");
        ShellRunner runner = new ShellRunner(file, script, res, useRoot);
        // 开启线程 执行iptables命令 具体查看ShellRunner的run方法实现
        runner.start();
        try {
            // 命令执行可以设置超时时间
            if (maxTime>0){
                runner.join(maxTime);
            }else{
                runner.join();
            }
            // On timeout the thread is stopped in steps: an interrupt, a 150 ms grace wait,
            // destroy, then 50 ms more before reading the exit code.
            if (runner.isAlive()) {
                // Timed-out
                runner.interrupt();
                runner.join(150);
                runner.destroy();
                runner.join(50);
            }
        } catch (InterruptedException ex) {
        }
        // An interrupt of the waiting thread is swallowed above, so control reaches here and
        // reports the runner's current exitcode.
        return runner.exitcode;
    }

    /**
     * 获取指定应用的uid
     * @param ctx  上下文
     * @param pkgs 应用包名
     * @return 应用包名对应的uid集合, 没有找到任何uid时返回null
     */
    static public List getPackageUids(Context ctx, List pkgs) {
        // Unknown package names are skipped, so the result can be shorter than pkgs. A null pkgs
        // and a list where no name resolves both yield null, never an empty list. Example: two
        // names where only the first resolves, to uid 10050, give [10050].
        List uids = new ArrayList();
        // 如果pkgs为null, 则会返回null
        if (pkgs != null) {
            PackageManager pkgManager = ctx.getPackageManager();
            Iterator itr = pkgs.iterator();
            while (itr.hasNext()) {
                // Each element must be a String, or this cast throws ClassCastException, which is
                // not caught here.
                String pkg = (String) itr.next();
                try {
                    ApplicationInfo info = pkgManager.getApplicationInfo(pkg, 0);
                    uids.add(info.uid);
                } catch (PackageManager.NameNotFoundException ex) {
                }
            }
            // Callers such as applyRules treat a null list as "no rules for this list".
            if (uids.size() == 0) return null;
            return uids;
        }
        return null;
    }

    /**
     * 重置所有规则
     * @param ctx 上下文
     * @return 是否执行成功
     */
    static public boolean clearRules(Context ctx) {
        // Only empties the chains. The chains and the jumps to them from OUTPUT, INPUT and FORWARD
        // stay, so traffic still passes through them but meets no rule. The flush lines carry no
        // exit guard, so one missing chain does not stop the rest.
        boolean res = false;
        StringBuilder script = new StringBuilder();
        StringBuilder output = new StringBuilder();
        try {
            script.append(getScriptHeader(ctx));
            script.append("$IPTABLES -F droidwall\n");
            script.append("$IPTABLES -F droidwall-input\n");
            script.append("$IPTABLES -F droidwall-forward\n");
            script.append("$IPTABLES -F droidwall-reject\n");
            script.append("$IPTABLES -F droidwall-3g\n");
            script.append("$IPTABLES -F droidwall-wifi\n");
            script.append("$IPTABLES -F norlerex-limit\n");
            script.append("$IPTABLES -F norlerex-limit-3g\n");
            script.append("$IPTABLES -F norlerex-limit-wifi\n");
            int code = runScript(ctx, script.toString(), output);
            // Success means runScript returned anything but -1; a non-zero shell status from a
            // failed flush still counts as true here.
            if (code != -1) {
                res = true;
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * 应用iptables规则
     * @param ctx 上下文
     * @param uids_wifi wifi uid集合 这些应用的wifi访问会被拒绝
     * @param uids_3g 3g uid集合 这些应用的3g访问会被拒绝
     * @param wifiLimitSpeed wifi限速 为null时不限速
     * @param wifiNolimitUids wifi限速的豁免应用uid集合
     * @param mobileLimitSpeed 3g限速 为null时不限速
     * @param mobileNolimitUids 3g限速的豁免应用uid集合
     * @return 是否设置成功
     */
    static public boolean applyRules(Context ctx, List uids_wifi, List uids_3g, String wifiLimitSpeed, List wifiNolimitUids, String mobileLimitSpeed, List mobileNolimitUids) {

        // A null context returns false before any script is built.
        if (ctx == null) return false;
        // Predefined IP kernel lists (Note: duplicate entries are OK)
        String[] wifiInterfaces = new String[] {"tiwlan+", "wlan+", "eth+", "ra+", "mlan+"};
        String[] mobileInterfaces = new String[] { "rmnet+", "pdp+", "ppp+", "uwbr+", "wimax+", "vsnet+", "ccmni+", "usb+", "qmi+", "ccinet+" };

        // 是否需要拒绝转发的数据包
        boolean rejectForward = false;
        StringBuilder script = new StringBuilder();
        boolean ok = false;
        try {
            script.append(getScriptHeader(ctx));
            // Exit codes 1 to 11 show which step failed, and runScript passes that status back. A
            // bare exit passes on the status of the command that failed.
            script.append("$IPTABLES --version || exit 1\n");
            script.append("# Create the droidwall chains if necessary\n");
            // Listing a chain fails when it does not exist, and only then is the chain created, so
            // repeated runs do not fail on existing chains.
            script.append("$IPTABLES -L droidwall >/dev/null 2>/dev/null || $IPTABLES --new droidwall || exit 2\n");
            script.append("$IPTABLES -L droidwall-input >/dev/null 2>/dev/null || $IPTABLES --new droidwall-input || exit 2\n");
            script.append("$IPTABLES -L droidwall-forward >/dev/null 2>/dev/null || $IPTABLES --new droidwall-forward || exit 2\n");
            script.append("$IPTABLES -L droidwall-3g >/dev/null 2>/dev/null || $IPTABLES --new droidwall-3g || exit 3\n");
            script.append("$IPTABLES -L droidwall-wifi >/dev/null 2>/dev/null || $IPTABLES --new droidwall-wifi || exit 4\n");
            script.append("$IPTABLES -L droidwall-reject >/dev/null 2>/dev/null || $IPTABLES --new droidwall-reject || exit 5\n");
            ///////////////////////////////////////
            script.append("$IPTABLES -L norlerex-limit >/dev/null 2>/dev/null || $IPTABLES --new norlerex-limit || exit 3\n");
            script.append("$IPTABLES -L norlerex-limit-3g >/dev/null 2>/dev/null || $IPTABLES --new norlerex-limit-3g || exit 3\n");
            script.append("$IPTABLES -L norlerex-limit-wifi >/dev/null 2>/dev/null || $IPTABLES --new norlerex-limit-wifi || exit 3\n");
            ///////////////////////////////////////

            script.append("# Add droidwall chain to OUTPUT chain if necessary\n");
            // grep checks whether the jump is already listed before appending it, which keeps
            // repeated calls from stacking duplicate jumps.
            script.append("$IPTABLES -L OUTPUT | $GREP -q droidwall || $IPTABLES -A OUTPUT -j droidwall || exit 6\n");
            script.append("# Add droidwall chain to OUTPUT chain if necessary\n");
            script.append("$IPTABLES -L INPUT | $GREP -q droidwall-input || $IPTABLES -A INPUT -j droidwall-input || exit 6\n");
            script.append("# Add droidwall chain to INPUT chain if necessary\n");
            script.append("$IPTABLES -L FORWARD | $GREP -q droidwall-forward || $IPTABLES -A FORWARD -j droidwall-forward || exit 6\n");
            ///////////////////////////////////////
            script.append("# Add droidwall chain to OUTPUT chain if necessary\n");
            // The limit chain is hooked into INPUT only, so the rate limits act on incoming
            // packets.
            script.append("$IPTABLES -L INPUT | $GREP -q norlerex-limit || $IPTABLES -A INPUT -j norlerex-limit || exit 6\n");
            ///////////////////////////////////////
            script.append("# Flush existing rules\n");
            // Flushing each chain before adding rules makes applyRules replace the previous rule
            // set instead of extending it.
            script.append("$IPTABLES -F droidwall || exit 7\n");
            script.append("$IPTABLES -F droidwall-input || exit 7\n");
            script.append("$IPTABLES -F droidwall-forward || exit 7\n");
            script.append("$IPTABLES -F droidwall-3g || exit 8\n");
            script.append("$IPTABLES -F droidwall-wifi || exit 9\n");
            ///////////////////////////////////////
            script.append("$IPTABLES -F norlerex-limit || exit 8\n");
            script.append("$IPTABLES -F norlerex-limit-3g || exit 8\n");
            script.append("$IPTABLES -F norlerex-limit-wifi || exit 8\n");
            ///////////////////////////////////////
            script.append("$IPTABLES -F droidwall-reject || exit 10\n");

            // Create the reject rule (log disabled)
            script.append("# Create the reject rule (log disabled)\n");
            script.append("$IPTABLES -A droidwall-reject -j REJECT || exit 11\n");

            ///////////////////////////////////////
            script.append("# Main rules (per interface)\n");
            // Mobile interfaces send both outgoing and incoming traffic to droidwall-3g, while
            // Wi-Fi interfaces only send outgoing traffic to droidwall-wifi. Each kind also feeds
            // its own limit chain on input.
            for(String itf : mobileInterfaces){
                script.append("$IPTABLES -A droidwall -o ").append(itf).append(" -j droidwall-3g || exit\n");
                script.append("$IPTABLES -A droidwall-input -i ").append(itf).append(" -j droidwall-3g || exit\n");
                script.append("$IPTABLES -A norlerex-limit -i ").append(itf).append(" -j norlerex-limit-3g || exit\n");
            }
            for(String itf : wifiInterfaces){
                script.append("$IPTABLES -A droidwall -o ").append(itf).append(" -j droidwall-wifi || exit\n");
                script.append("$IPTABLES -A norlerex-limit -i ").append(itf).append(" -j norlerex-limit-wifi || exit\n");
            }

            ///////////////////////////////////////
            if(wifiLimitSpeed != null){//针对wifi 有限制
                // 豁免应用直接返回 不受限速
                if(wifiNolimitUids!=null){
                    // Order inside the chain matters: exempt uids RETURN first, packets under the
                    // limit are accepted, and the rest fall to DROP. With wifiLimitSpeed "512" the
                    // rule reads --limit 512/s, meaning 512 packets per second.
                    for(Object _uid : wifiNolimitUids){
                        script.append("$IPTABLES -A norlerex-limit-wifi -m owner --uid-owner ").append(_uid).append(" -j RETURN || exit\n");
                    }
                }
                script.append("$IPTABLES -A norlerex-limit-wifi -m limit --limit ").append(wifiLimitSpeed).append("/s -j ACCEPT || exit\n");
                script.append("$IPTABLES -A norlerex-limit-wifi -j DROP || exit\n");
            }

            ///////////////////////////////////////
            if(mobileLimitSpeed != null){//针对mobile 有限制
                // A mobile speed limit also turns on the forward reject rule; a Wi-Fi limit does
                // not.
                rejectForward = true;
                if(mobileNolimitUids!=null){
                    for(Object _uid : mobileNolimitUids){
                        script.append("$IPTABLES -A norlerex-limit-3g -m owner --uid-owner ").append(_uid).append(" -j RETURN || exit\n");
                    }
                }
                script.append("$IPTABLES -A norlerex-limit-3g -m limit --limit ").append(mobileLimitSpeed).append("/s -j ACCEPT || exit\n");
                script.append("$IPTABLES -A norlerex-limit-3g -j DROP || exit\n");
            }

            script.append("# Filtering rules\n");
            if (uids_3g != null) {
                rejectForward = true;
                // Elements are cast to Integer, so the lists must hold boxed uids, as produced by
                // getPackageUids or getUidsExcluding. Negative values are skipped.
                for (Object uid : uids_3g) {
                    // 拒绝uid对应应用的3g上网
                    if (((Integer) uid).intValue() >= 0) {
                        script.append("$IPTABLES -A droidwall-3g -m owner --uid-owner ").append(uid).append(" -j ").append("droidwall-reject").append(" || exit\n");
                    }
                }
            }
            if (uids_wifi != null) {
                for (Object uid : uids_wifi) {
                    // 拒绝uid对应应用的wifi上网
                    if (((Integer) uid).intValue() >= 0) {
                        script.append("$IPTABLES -A droidwall-wifi -m owner --uid-owner ").append(uid).append(" -j ").append("droidwall-reject").append(" || exit\n");
                    }
                }
            }
            // Prevent any fowarded packets from escaping the rejection rules (for some tethering devices).
            if (rejectForward) {
                // Added once, after all filtering rules, so every forwarded packet is rejected
                // whenever a mobile limit or a mobile block list was given.
                script.append("$IPTABLES -A droidwall-forward -j droidwall-reject || exit\n");
            }
            StringBuilder res = new StringBuilder();
            // Only a shell exit status of 0 counts as success. Any exception while building or
            // running the script leaves ok false.
            ok = runScript(ctx, script.toString(), res) == 0;
        } catch (Exception e) {
        }
        return ok;
    }
	
	/**
	 * A missing wifi or mobile object, or a missing mode, wlist or nolimit key, throws
	 * JSONException and makes the method return false. Each JSON array becomes a list of strings
	 * only when it is non-empty; an empty array stays null.
	 */
	public static boolean applyConfig(Context ctx, JSONObject config){
		
		try{
			JSONObject wifi = config.getJSONObject("wifi");
			JSONObject mobile = config.getJSONObject("mobile");

            int wifiLimit = wifi.getInt("mode");
            int mobileLimit = mobile.getInt("mode");

            JSONArray wifiListArray =wifi.getJSONArray("wlist");
            JSONArray wifiNoLimitArray = wifi.getJSONArray("nolimit");

            JSONArray mobileListArray = mobile.getJSONArray("wlist");
            JSONArray mobileNoLimitArray = mobile.getJSONArray("nolimit");


            List wifiUidList  = null;
            List wifiNolimitUidList  = null;
            String wifiLimitSpeed =  null;

            List mobileUidList  = null;
            List mobileNolimitUidList  = null;
            String mobileLimitSpeed =  null;


            List wifiList = null;
            int size = wifiListArray.length();
            if(size>0){
                wifiList = new ArrayList();
                for(int i = 0; i<size ; i++){
                    wifiList.add(wifiListArray.get(i).toString());
                }
            }
            List wifiNolimitList = null;
            size = wifiNoLimitArray.length();
            if(size>0){
                wifiNolimitList = new ArrayList();
                for(int i = 0; i<size ; i++){
                    wifiNolimitList.add(wifiNoLimitArray.get(i).toString());
                }
            }

            List mobileList = null;
            size = mobileListArray.length();
            if(size>0){
                mobileList = new ArrayList();
                for(int i = 0; i<size ; i++){
                    mobileList.add(mobileListArray.get(i).toString());
                }
            }

            List mobileNolimitList = null;
            size = mobileNoLimitArray.length();
            if(size>0){
                mobileNolimitList = new ArrayList();
                for(int i = 0; i<size ; i++){
                    mobileNolimitList.add(mobileNoLimitArray.get(i).toString());
                }
            }

            // mode: 0=只禁用名单外的应用 >0=同时限速 <=-2=只限速 -1=不处理
            if(wifiLimit == 0){

                // Mode 0 blocks every installed app whose uid is not in wlist and sets no limit.
                wifiUidList = getUidsExcluding(ctx, wifiList);
            }else if(wifiLimit > 0){
                // A positive mode both blocks apps outside wlist and sets the packet rate; for
                // example, mode 300 gives the speed "300".
                wifiLimitSpeed = String.valueOf(wifiLimit);
                wifiUidList = getUidsExcluding(ctx, wifiList);
                wifiNolimitUidList = getPackageUids(ctx, wifiNolimitList);
            }else if(wifiLimit <= -2){
                // Mode -300 gives the speed "300" with no blocking. Mode -1 leaves every value for
                // this network null, so applyRules builds no rules for it.
                wifiLimitSpeed = String.valueOf(Math.abs(wifiLimit));
                wifiNolimitUidList = getPackageUids(ctx, wifiNolimitList);

            }

            if(mobileLimit == 0){

                mobileUidList = getUidsExcluding(ctx, mobileList);
            }else if(mobileLimit > 0){
                mobileLimitSpeed = String.valueOf(mobileLimit);
                mobileUidList = getUidsExcluding(ctx, mobileList);
                mobileNolimitUidList = getPackageUids(ctx, mobileNolimitList);
            }else if(mobileLimit <= -2){
                mobileLimitSpeed = String.valueOf(Math.abs(mobileLimit));
                mobileNolimitUidList = getPackageUids(ctx, mobileNolimitList);

            }


            // This check comes after the uid lookups, so those lookups still run when both modes
            // are -1. Only when both are -1 are the chains flushed instead of rebuilt.
            if(wifiLimit == -1 && mobileLimit == -1){
                return clearRules(ctx);
            }


			return applyRules(ctx, wifiUidList , mobileUidList , wifiLimitSpeed, wifiNolimitUidList, mobileLimitSpeed, mobileNolimitUidList);
		}catch(JSONException e){
			e.printStackTrace();
		};

		
		return false;
	}
	
    /**
     * The command names are bare, so the shell finds them through its PATH; the scripts use them
     * as $IPTABLES and $GREP.
     */
    private static String getScriptHeader(Context ctx) {
        return "IPTABLES=iptables\n"
                +"BUSYBOX=busybox\n"
                +"GREP=grep\n"
                +"ECHO=echo\n";
    }

	
    /**
     * 获取所有已安装应用的uid 排除指定包名对应的uid
     * @param ctx 上下文
     * @param exceptionPkgs 要排除的应用包名
     * @return 去重后的uid集合
     */
    public static List getUidsExcluding(Context ctx,List exceptionPkgs) {
        // Exclusion compares uids, so excluding one package also drops every other package that
        // shares its uid. Example: A and B share 10050 and C has 10060; excluding A gives [10060].
        List uids = new ArrayList();
        List exceptionUids  = new ArrayList();
        PackageManager pkgManager = ctx.getPackageManager();
        if(exceptionPkgs!=null){
            Iterator itr = exceptionPkgs.iterator();
            while (itr.hasNext()) {
                String pkg = (String) itr.next();
                try {
                    ApplicationInfo info = pkgManager.getApplicationInfo(pkg, 0);
                    exceptionUids.add(info.uid);
                } catch (PackageManager.NameNotFoundException ex) {
                }
            }
        }

        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
        List<PackageInfo> apps = pkgManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for(PackageInfo info:apps)
        {
            boolean in = false;
            int uid = info.applicationInfo.uid;
            // With nothing to exclude, each uid is taken without the inner scan.
            if(exceptionUids.size()==0){
                uids.add(uid);
            }else{
                for(Object num : exceptionUids){
                    if(uid == ((Integer) num).intValue()){
                        in = true;
                        break;
                    }
                }
                if( !in ){
                    uids.add(uid);
                }
            }
        }

        // 去除重复的uid
        if(uids.size()!=0){
            // Passing the list through a HashSet removes the duplicate uids of shared-uid
            // packages, but the order of the result is not fixed.
            HashSet s = new HashSet(uids);
            uids.clear();
            uids.addAll(s);
        }
        return uids;
    }

}
