/*
 * Runs the native cip_fdpm engine as a process-wide singleton backend on a worker thread named
 * CIP. The worker builds the argument vector from ConfigStore, the Android user id and the
 * selected profile's policy file. It then blocks in startCip, telling CipClient when the session
 * starts and stops. Connection status lives in CipClient: sendStatus() and stop() both ask it.
 * Most other public methods pass requests straight to vpnHost or the key store.
 */
package net.fenrirel.android.cip.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import net.fenrirel.android.cip.ConfigManager;
import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.vpn.f.CipClient;

public class SafeMoveFdpm implements VpnBackend {
    private static String LOG_TAG = "SafeMoveFdpm";

    private static SafeMoveFdpm instance = null;
    /**
     * True only while startCip is blocking in the worker.
     */
    private boolean running = false;
    private Thread thread = null;
    private final Context context;
    private final Handler handler;
    VpnEventHandler vpnHost;
    /**
     * Created in the constructor before the tunnel-apps lookup, because that lookup sends its uid
     * command through it.
     */
    private CipClient cipSession = null;

    static {
        // Loaded when the class initialises, before any native method can be called; a missing
        // library throws UnsatisfiedLinkError.
        System.loadLibrary("cip_fdpm");
    }

    private Runnable cipRunnable = new Runnable() {
        @Override
        public void run() {
            ConfigStore configStore = ConfigStore.getInstance(context);
            // Extra engine arguments; an empty setting falls back to the fixed default in argv.
            String args = configStore.getString("cryptoip_argument", "");
            // Builds the ports option from the Android user id. User 0 becomes "00", giving
            // "--ike-ports=10000:4500"; user 10 gives "--ike-ports=10010:4510".
            String ikeport = Integer.toString(SafeMoveUtils.getAndroidUserId());
            if ((ikeport == null) || (ikeport.equals("0")))
                ikeport = "00";
            ikeport = "--ike-ports=100"+ikeport+":45"+ikeport;
            // Four entries, matching the argc of 4 passed to startCip; argv[3] is filled in below.
            String[] argv = {"AndroidCip",ikeport,(args.length()>0) ? args : "-D *=1",""};
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String currentProfileName = prefs.getString("current_vpn_profile", "default");
            // Uses the current "drd.pol" element file, or "policy.xml" when none is set.
            String currentPolicyFileName=ConfigManager.getInstance(context).getCurrentElementFile("drd.pol");
                    if(currentPolicyFileName.isEmpty())
                        currentPolicyFileName="POLICY.XML".toLowerCase(Locale.ENGLISH);
            // The "default" and "force" profiles use that file; any other profile such as "work"
            // uses <files>/conf/policy-work.xml. The -f prefix is joined with no space.
            if (currentProfileName.contentEquals("default") || currentProfileName.contentEquals("force")) {
                argv[3] = "-f" + context.getFilesDir() + "/conf/"+currentPolicyFileName;
            } else {
                argv[3] = "-f" + context.getFilesDir() + "/conf/policy-" + currentProfileName + ".xml";
            }

            running = true;
            // CipClient is told before and after the blocking call, so its running state brackets
            // the native session.
            cipSession.onCipStarted();
            startCip(context.getFilesDir().getAbsolutePath(), 4, argv, null);
            cipSession.onCipStopped();
            running = false;
            // A used Thread cannot be restarted, so the next start() gets a fresh worker.
            thread = new Thread(cipRunnable);
            thread.setName("CIP");
        }
    };

    private SafeMoveFdpm(Context context, VpnEventHandler vpnHost, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.vpnHost = vpnHost;

        thread = new Thread(cipRunnable);
        thread.setName("CIP");

        cipSession = new CipClient(this.context);
        SetTunnelAppsUidFromConfigFile();
    }

    public static VpnBackend getInstance(Context context, VpnEventHandler vpnHost, Handler handler) {
        if (instance == null) {
            instance = new SafeMoveFdpm(context, vpnHost, handler);
        }
        return instance;
    }

    @Override
    public boolean isNgn() {
        return false;
    }

    @Override
    public boolean policyFound() {
        // Unlike NGN, a policy means any config file known to SafeMoveUtils.
        return SafeMoveUtils.hasAnyConfigFile(context);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void interfaceChange(String s) {
        // The interface name is ignored; the native side is only told that the interface changed.
        informInterface();
    }

    @Override
    public void idleModeChange(boolean b) {
        //Do nothing.
    }

    @Override
    public void airPlaneModeChange(boolean b) {
        //Do nothing
    }

    @Override
    public void sendStatus() {
        // Status is refreshed by CipClient instead of being broadcast here.
        cipSession.refreshStatus();
    }

    public void AddDnsServer(String server) {
        vpnHost.addDnsServer(server);
    }

    public void AddVpnRoute(String address, int prefixLength)
    {
        vpnHost.addRoute(address, prefixLength);
    }

    public void CreateVpnBuilder() {
        vpnHost.createBuilder();
        if(DebugConfig.loggingEnabled)
            Log.d("SafeMove", "Trying to add default route 0.0.0.0/0 for tun0...");
        vpnHost.addRoute("0.0.0.0", 0);
    }

    public native int informInterface();
    public native int startCip(String cwd,int argc,String[] argv,int []fd);
    public native int stopCip();

    public int EstablishVpn(String localAddress, int mtu) {
        return vpnHost.establish(localAddress, mtu);
    }

    public String[] GetActiveInterface() {
        return vpnHost.getActiveInterfaceInfo();
    }

    /**
     * Walks the installed applications in order. Returns 0 for a null or empty name or when no
     * package matches, and callers treat 0 as not found.
     */
    public int GetPackageUid(String package_name) {
        PackageManager pm = context.getPackageManager();
        if(DebugConfig.loggingEnabled)
            Log.i("SafeMove", "GetPackageUid()");
        int uid = 0;
        if ((package_name == null) || (package_name.length() == 0)) {
            if(DebugConfig.loggingEnabled)
                Log.i("SafeMove", "package_name can not be null or zero length!");
            return 0;
        }

        for (ApplicationInfo packageInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if(packageInfo.packageName.equals(package_name)){
                uid = packageInfo.uid;
                if(DebugConfig.loggingEnabled)
                    Log.i("Found UID", "UID: " + uid);
                break;
            }
        }
        return uid;
    }

    /**
     * Resolves each tunnel-apps package to a uid and sends one command, e.g. uids 10123 and 10124
     * give "uid 10123,10124". Returns -1 when the setting is missing or empty, and 0 otherwise,
     * even if nothing is sent.
     */
    public int SetTunnelAppsUidFromConfigFile() {
        if(DebugConfig.loggingEnabled)
            Log.i("SafeMove", "SetTunnelAppsUidFromConfigFile()");

        ConfigStore configStore = ConfigStore.getInstance(context);
        if (configStore.getString("tunnel-apps") == null || configStore.getString("tunnel-apps").length() == 0) {
            if(DebugConfig.loggingEnabled)
                Log.w("SafeMove", "tunnel-apps not set!");
            return -1;
        }

        List<String> tunnel_apps = configStore.getStringList("tunnel-apps");
        if(DebugConfig.loggingEnabled)
            Log.i("SafeMove", "tunnel_apps.size: "+tunnel_apps.size());
        String uidStringCmd = "";
        boolean firstUID = true;
        for (String app_name: tunnel_apps) {
            int uid = 0;
            if (app_name != null) {
                if(DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "app_name:"+app_name);
                uid = GetPackageUid(app_name);
                if (uid != 0) {
                    if (firstUID) {
                        uidStringCmd = "uid " + Integer.toString(uid);
                        firstUID = false;
                    }else{
                        uidStringCmd += "," + Integer.toString(uid);
                    }
                }
            }
        }
        // No command is sent when no listed app resolved to a uid.
        if(uidStringCmd.length() > 0) {
            if(DebugConfig.loggingEnabled)
                Log.i("SafeMove", "uidStringCmd:" + uidStringCmd);
            cipSession.sendCommand(uidStringCmd);
        }

        return 0;
    }

    public boolean protect(int fd) {
        return vpnHost.protectSocket(fd);
    }

    public byte[] sign(String alg, byte[] data) {
        if(DebugConfig.loggingEnabled)
            Log.d("SafeMove", "SafeMoveVpnService.sign(): " + data.length + " bytes with method " + alg);
        // Signing, key length and certificate lookups all go to the SafeMoveKeyStore singleton.
        return SafeMoveKeyStore.getInstance(context).sign(alg, data);
    }

    public int getPrivateKeyLength() {
        if(DebugConfig.loggingEnabled)
            Log.d("SafeMove", "SafeMoveVpnService.getPrivateKeyLength()");
        return SafeMoveKeyStore.getInstance(context).getPrivateKeyLength();
    }

    public byte[] getCertificate(int index) {
        if(DebugConfig.loggingEnabled)
            Log.d("SafeMove", "SafeMoveVpnService.getCertificate() with index: " + index);
        return SafeMoveKeyStore.getInstance(context).getCertificateBytes(index);
    }

    public byte[] getTrustedCertificate(int index) {
        if(DebugConfig.loggingEnabled)
            Log.d("SafeMove", "SafeMoveVpnService.getTrustedCertificate() with index: " + index);
        return SafeMoveKeyStore.getInstance(context).getTrustedCertificateBytes(index);
    }

    public void getWakeLock() {
        vpnHost.getWakeLock();
    }

    @Override
    public void start() {
        // A session starts only with a policy file, a selected certificate, or "keychain" key
        // storage. Otherwise the user sees a toast and CipClient is marked stopped.
        if (
                SafeMoveUtils.hasPolicyFile(context) ||
                SafeMoveKeyStore.getInstance(context).isCertificateSelected() ||
                "keychain".equals(ConfigStore.getInstance(context).getString("vpnkeystorage")))
        {
            // stop() may set thread to null, so it is rebuilt here. The isAlive check keeps a second
            // start from launching a parallel engine.
            if (thread == null) {
                thread = new Thread(cipRunnable);
                thread.setName("CIP");
            }
            if (!thread.isAlive()) {
                thread.start();
            }
        }else{
            SafeMoveUtils.showToast(context, context.getResources().getString(R.string.vpnCannotEstablishTunnel));
            cipSession.onCipStopped();
        }
    }

    @Override
    public void stop() {
        Log.i(LOG_TAG, "stop");
        // The native stop runs only when cipSession reports running; status is sent either way and
        // thread is cleared once it has finished.
        if (cipSession.isRunning()) {
            Log.i(LOG_TAG, "stopping");
            cipSession.onCipStopping();
            stopCip();
        }
        sendStatus();
        // A worker that is still running is kept; it replaces thread itself when startCip returns.
        if (thread != null && !thread.isAlive())
            thread = null;
    }
}
