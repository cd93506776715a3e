/*
 * Runs a VPN on Android by driving a backend engine from VpnBackendFactory, and decides from
 * policy, preferences and config whether the tunnel should be up. Broadcast receivers, network
 * callbacks and start commands do little work themselves: they post runnables to one worker
 * HandlerThread, and most of those runnables synchronize on the service instance. The engine calls
 * back through VpnEventHandler to build the tunnel (createBuilder, address, routes, DNS, then
 * establish) and to read the active network interface. Running-state broadcasts reach
 * onVpnRunningChanged, which restarts the engine with growing delays. VpnState changes are saved
 * as timestamps and rebroadcast locally. onCreate has to run before anything else, because it
 * creates the handler, the engine and the preferences that the other members use.
 */
package net.fenrirel.android.cip.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.MiniMdm;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMove;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.VpnServiceDialog;
import net.fenrirel.android.cip.config.ConfigStore;

/**
 * Implements the preference listener and VpnEventHandler so that settings changes and the engine
 * both call into this one object; the static instance and activeWatcher fields let static helpers
 * reach the live service.
 */
public class SafeMoveVpnService extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener, VpnEventHandler {
    private static final String TAG = "SafeMoveVpnService";
    /**
     * Used by isTunUp: once networkAvailable has stayed true for more than 60000 ms after
     * tunDownSince, the flag is cleared. While tunDownSince is still 0, the elapsed value is the
     * whole epoch time, so that check passes at once.
     */
    public static final int TUN_DOWN_TIMEOUT_MS = 60000;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_RETRY = 2;

    /**
     * Created in onCreate and quit in onDestroy; every task below runs on its looper, which keeps
     * engine calls in order.
     */
    private HandlerThread workerThread = null;
    private Handler handler = null;
    /**
     * Replaced by createBuilder for each tunnel setup; the add* callbacks and establish all write
     * into the current instance.
     */
    private VpnService.Builder builder;
    /**
     * Index into retryDelays. It advances on each throttled start attempt in onVpnRunningChanged,
     * and startTask, stopTask and a revoked permission reset it to 0.
     */
    private int retryIndex = 0;
    private long lastRetryTime;
    /**
     * True between startTask and stopTask, or until permission is found missing; broadcast as
     * EXTRA_VPN_STARTED and used to ignore repeated VPN_START commands.
     */
    private boolean vpnStarted = false;
    /**
     * Running flag from the previous status broadcast; a true-to-false change stamps tunDownSince.
     */
    private boolean wasRunning = false;
    private SharedPreferences prefs = null;
    /**
     * Keeps a second KeyChain picker from opening while one is pending; in this class only the
     * VPN_STOP command clears it.
     */
    private boolean keyChainAsking = false;
    /**
     * Set when a non-default profile is chosen while the VPN is not started; a later switch back
     * to default then stops instead of restarting.
     */
    private boolean profileChangePending = false;
    /**
     * Set by restartTask after stopping; the next not-running report makes onVpnRunningChanged
     * build a fresh engine and clear the flag.
     */
    private boolean restartPending = false;

    /**
     * Posted 5 s after askKeyChainAccess cannot show the picker; it goes through the static entry
     * point, so it does nothing once instance is gone.
     */
    private Runnable keyChainRetryTask = new Runnable() {
        @Override
        public void run() {
            retryPermissionRequest();
        }
    };


    /**
     * Armed for 5 s by each statusTask run and cancelled by every incoming status broadcast. If no
     * broadcast arrives in time, the engine is treated as not running, and the restart logic runs.
     */
    private Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Vpn service watchdog");
            onVpnRunningChanged(false);
        }
    };


    /**
     * Asks the engine for a status report, which is expected to come back through
     * vpnStatusReceiver, and rebroadcasts this service's state. While the VPN should be up but the
     * engine is not running, it polls again every 1000 ms.
     */
    private Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SafeMoveVpnService.this) {
                engine.sendStatus();
                broadcastServiceStatus();
                handler.removeCallbacks(watchdogTask);
                handler.postDelayed(watchdogTask, 5000);
                if (SafeMoveVpnService.this.shouldStartVpn() && ! engine.isRunning()) {
                    handler.removeCallbacks(statusTask);
                    handler.postDelayed(statusTask, 1000);
                }
            }
        }
    };

    /**
     * Removing before posting collapses a burst of queries into one pending statusTask run.
     */
    BroadcastReceiver statusQueryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "query vpn status");
            handler.removeCallbacks(statusTask);
            handler.post(statusTask);
        }
    };

    /**
     * Accepts only reports that match the current engine type. An NGN-titled report counts only
     * when the engine is NGN, and any other title (the default 0 included) counts only when it is
     * not. For example, an NGN title with a non-NGN engine is ignored after the watchdog is
     * cancelled.
     */
    BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
	    // Runs before the title check, so a report from the other engine type also stops the
	    // watchdog.
	    handler.removeCallbacks(watchdogTask);
            int title = intent.getIntExtra("EXTRA_VPN_TITLE", 0);
            if ((title == R.string.vpn_type_ngn && engine.isNgn()) ||
                    title != R.string.vpn_type_ngn && ! engine.isNgn()) {
                synchronized (SafeMoveVpnService.this) {
                extras = intent.getExtras();
                boolean running = extras.getBoolean("EXTRA_VPN_RUNNING", false);
                Log.i(TAG, "VPN running: " + running + ", is NGN: " + engine.isNgn());
                onVpnRunningChanged(running);
                // Marks the moment the tunnel went down, which isTunUp measures against.
                if (wasRunning && ! running) {
                    tunDownSince = System.currentTimeMillis();
                }
                wasRunning = running;
                // Adopts the reported state, except VPN_DISCONNECTED together with running=true.
                // For example, running=true with DISCONNECTED is skipped, while running=false with
                // DISCONNECTED is applied.
                if (extras != null && extras.containsKey("EXTRA_VPN_SERVICE_STATE") &&
                        ((VpnState) extras.getSerializable("EXTRA_VPN_SERVICE_STATE") != VpnState.VPN_DISCONNECTED || !running)) {
                    setVpnState((VpnState) extras.getSerializable("EXTRA_VPN_SERVICE_STATE"));
                }
                }
            }
        }
    };

    /**
     * Bundle of the last accepted status broadcast, written under the service lock.
     */
    Bundle extras;

    /**
     * Registered in onCreate for networks with VPN transport, so networkAvailable follows whether
     * any VPN network exists; each change triggers a fresh status poll.
     */
    ConnectivityManager.NetworkCallback defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "VPN onAvailable()");
            networkAvailable = true;
            handler.removeCallbacks(statusTask);
            handler.post(statusTask);
        }

        @Override
        public void onLost(Network network) {
            Log.d(TAG, "VPN onLost()");
            networkAvailable = false;
            handler.removeCallbacks(statusTask);
            handler.post(statusTask);
        }
    };

    VpnBackend engine;
    VpnState status;
    /**
     * Whether a VPN network is currently reported; isTunUp may clear it when it goes stale.
     */
    private boolean networkAvailable = false;
    /**
     * 0 means unknown. It is filled from LinkProperties on Android Q and later, and otherwise
     * lazily from NetworkInterface in getActiveInterface.
     */
    private int mtu = 0;
    private long tunDownSince = 0;
    /**
     * These three cache the current internet network as seen by capabilitiesCallback; on API 26
     * and later, getActiveInterface answers from them when the address and type are both set.
     */
    private String localAddress = null;
    private String interfaceType = null;
    private String interfaceName = null;

    private static SafeMoveVpnService instance;

    /**
     * Tracks the requested internet network. Wi-Fi and Ethernet are both stored as "wifi" and
     * cellular as "mobile"; an unknown transport leaves interfaceType at its previous value.
     */
    ConnectivityManager.NetworkCallback capabilitiesCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(@NonNull
        Network network, @NonNull NetworkCapabilities networkCapabilities) {
            String currentInterface;
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                currentInterface = "wifi";
                if (DebugConfig.loggingEnabled)
                    Log.i(TAG, "currentInterface: " + currentInterface);
                interfaceType = "wifi";
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                currentInterface = "ethernet";
                if (DebugConfig.loggingEnabled)
                    Log.i(TAG, "currentInterface: " + currentInterface);
                interfaceType = "wifi";
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                currentInterface = "cellular";
                if (DebugConfig.loggingEnabled)
                    Log.i(TAG, "currentInterface: " + currentInterface);
                interfaceType = "mobile";
            } else {
                currentInterface = "unknown";
                if (DebugConfig.loggingEnabled)
                    Log.i(TAG, "currentInterface: " + currentInterface);
            }

            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull
        Network network, @NonNull LinkProperties linkProperties) {
            // Only a change from a name already known counts, so the first report after start does
            // not trigger interfaceChangeTask; the wake lock is requested with a 5 ms timeout.
            if (interfaceName != null && !interfaceName.equals(linkProperties.getInterfaceName())) {
                handler.removeCallbacks(interfaceChangeTask);
                handler.post(interfaceChangeTask);
                acquireWakeLock(5);
            }
            // Stored after the comparison so that the next callback compares against this name.
            interfaceName = linkProperties.getInterfaceName();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mtu = linkProperties.getMtu();
            }
            if (DebugConfig.loggingEnabled)
                Log.i(TAG, "potential change CurrentInterfaceName: " + interfaceName + " MTU[" + mtu + "]");

            List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();

            ListIterator listIter = linkAddresses.listIterator();
            // Reset first so that an address from an earlier network is not kept. Among several
            // IPv4 entries, the last one in the list wins.
            localAddress =null;
            while (listIter.hasNext()) {
                LinkAddress linkAddress = (LinkAddress) listIter.next();
                InetAddress inetAddress = linkAddress.getAddress();

                if (inetAddress instanceof Inet4Address) {
                    if (DebugConfig.loggingEnabled)
                        Log.i(TAG, "potential change Currentinterface host address: " + inetAddress.getHostAddress());
                    localAddress =inetAddress.getHostAddress();
                }
            }
            // IPv6 is used only when no IPv4 address exists, and link-local entries are skipped.
            // For example, [fe80::1, 2001:db8::5] yields 2001:db8::5.
            if (localAddress == null) {
                ListIterator listIter6 = linkAddresses.listIterator();
                while (listIter6.hasNext()) {
                    LinkAddress linkAddress = (LinkAddress) listIter6.next();
                    InetAddress inetAddress = linkAddress.getAddress();

                    if (inetAddress instanceof Inet6Address) {
                        boolean isLinkLocal = ((Inet6Address)inetAddress).isLinkLocalAddress();
                        if (!isLinkLocal) {
                            if (DebugConfig.loggingEnabled)
                                Log.i(TAG, "potential change Currentinterface host address: " + inetAddress.getHostAddress());
                            localAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }
	    super.onLinkPropertiesChanged(network, linkProperties);
        }
    };


    /**
     * Timestamps are written only when the state actually changes, but the status broadcast is
     * sent on every call, so repeated identical states still notify listeners.
     */
    public void setVpnState(VpnState status) {
        if (DebugConfig.loggingEnabled)
            Log.i(TAG, "vpnStatus(): " + status);
        if (status != this.status) {
            SharedPreferences.Editor editor = prefs.edit();
            switch (status) {
                case VPN_CONNECTED:
                    editor.putLong("spVpnConnectedTS", System.currentTimeMillis());
                    editor.apply();
                    break;
                case VPN_DISCONNECTED:
                case ERROR:
                    editor.putLong("spVpnDisconnectedTS", System.currentTimeMillis());
                    editor.apply();
                    break;
            }
        }
        this.status = status;
        broadcastServiceStatus();
    }

    /**
     * Called with the engine's running flag from status broadcasts and from the watchdog. When
     * running is false and starting is allowed, it recreates the engine if a restart is pending
     * and checks VPN permission. It then either starts the engine under the retry throttle or
     * falls back to asking the user. When running is true, it only re-evaluates whether the VPN
     * should be up.
     */
    public synchronized void onVpnRunningChanged(boolean running) {
        if (! running) {
            broadcastServiceStatus();
            // checkStart is false after an ERROR state, without certificates or config, or when
            // the VPN should not run; nothing is retried then.
            if (! checkStart()) return;
            if (restartPending) {
                engine = VpnBackendFactory.createBackend(getApplicationContext(), this, handler);
                engine.sendStatus();
                Log.i(TAG, "restart new SafeMoveVpn isNgn" + engine.isNgn());
                restartPending = false;
            }
            // A null intent from VpnService.prepare means this app already holds VPN permission.
            Intent intentPrepare = VpnService.prepare(getApplicationContext());
            if (intentPrepare == null) {
                if (DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "SafeMoveVpnService starting");
                // An attempt happens only once the time since the last one exceeds the current
                // delay. Indices 0 to 8 each start the engine and step up. For example, at index 3
                // a call within 1000 ms is deferred. At index 9, once more than 60000 ms have
                // passed, the index resets and a full restart is posted instead.
                if (System.currentTimeMillis() - lastRetryTime > retryDelays[retryIndex]) {
                    if (retryIndex < retryDelays.length - 1) {
                        retryIndex++;
                        lastRetryTime = System.currentTimeMillis();
                        if (! engine.isRunning() && ! isTunUp())
                            engine.start();
                        else if (DebugConfig.loggingEnabled)
                            Log.d("SafeMove", "SafeMoveVpn already/still running, not starting it...");
                    } else {
                        retryIndex = 0;
                        handler.removeCallbacks(restartTask);
                        handler.post(restartTask);
                    }
                } else {
                    // Too soon for another attempt: asking for status again in 1 s produces
                    // another report and another pass through this method.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (engine != null) engine.sendStatus();
                        }
                    }, 1000);
                }
            } else {
                // Permission is missing, so the VPN counts as no longer started and the retry
                // sequence starts over.
                vpnStarted = false;
                retryIndex = 0;
                if (DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "SafeMoveVpnService CIP stopped by VpnService");
                // prepare is checked a second time; if permission is granted by now, the method
                // returns without prompting.
                if (VpnService.prepare(getApplicationContext()) == null)
                    return;
                if (DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "SafeMoveVpnService CIP stopped by VpnService, user did disconnect");
                if (checkStart())
                    retryPermissionRequest();
            }
        } else
            updateVpnState();
    }

    /**
     * Stops the engine through stopTask and marks a restart. The status poll 1 s later leads,
     * through a not-running report or the watchdog, to onVpnRunningChanged creating a new engine.
     */
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SafeMoveVpnService.this) {
                Log.i(TAG, "restart vpn");
                stopVpn();
                restartPending = true;
                handler.removeCallbacks(statusTask);
                handler.postDelayed(statusTask, 1000);
            }
        }
    };

    /**
     * Runs only when the VPN is not yet started. It swaps in a new notifier, resets the retry
     * index and starts the engine unless a VPN network already looks up.
     */
    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SafeMoveVpnService.this) {
                if (! vpnStarted) {
                    if (activeWatcher != null) activeWatcher.release();
                    activeWatcher = new VpnNotifier(getApplicationContext(), handler);
                    vpnStarted = true;
                    retryIndex = 0;
                    if (! isTunUp())
                        engine.start();
                }
            }
        }
    };


    /**
     * Releases the notifier. It stops the engine when this service started it, or when the engine
     * runs and is not already disconnecting, so a stop in progress is not sent again.
     */
    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SafeMoveVpnService.this) {
                Log.i(TAG, "mDoStop");
                if (activeWatcher != null) {
                    activeWatcher.release();
                    activeWatcher = null;
                }
                if (vpnStarted)  {
                    engine.stop();
                    vpnStarted = false;
                } else if (engine.isRunning() && status != VpnState.VPN_DISCONNECTING){
                    engine.stop();
                }
                retryIndex = 0;
            }
        }
    };

    /**
     * Passes only the address (index 1) of the freshly computed active interface to the engine.
     */
    Runnable interfaceChangeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SafeMoveVpnService.this) {
                String[] iface = getActiveInterface();
                engine.interfaceChange(iface[1]);
            }
        }
    };

    /**
     * Requests are debounced: each one pushes the restart 1 s further out, so a burst causes one
     * restart.
     */
    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (! intent.getAction().equals("net.fenrirel.cip.ACTION_VPN_RESTART"))
                return;
            Log.i(TAG, "vpn restart requested");
            handler.removeCallbacks(restartTask);
            handler.postDelayed(restartTask, 1000);
        }
    };

    /**
     * Reads the airplane mode value from the "state" extra of the system broadcast and forwards it
     * to the engine.
     */
    private final BroadcastReceiver airplaneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = intent.getBooleanExtra("state", false);
            engine.airPlaneModeChange(enabled);
        }
    };

    /**
     * Reads the current idle mode from PowerManager, because the idle change broadcast carries no
     * such extra.
     */
    private final BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean enabled = pm.isDeviceIdleMode();
            engine.idleModeChange(enabled);
        }
    };

    /**
     * Reports whether a VPN network is considered up, and stops trusting a stale true value 60 s
     * after the tunnel went down.
     */
    private boolean isTunUp() {
        if (networkAvailable && System.currentTimeMillis() - tunDownSince > TUN_DOWN_TIMEOUT_MS) {
            Log.d(TAG, "tun not down on time:" + (System.currentTimeMillis() - tunDownSince));
            networkAvailable = false;
        }
        return networkAvailable;
    }

    /**
     * Minimum gaps in milliseconds between start attempts in onVpnRunningChanged, indexed by
     * retryIndex.
     */
    int[] retryDelays = new int[] {100, 200, 500, 1000, 2000, 5000, 10000, 20000, 30000, 60000};

    /**
     * Static entry point used by the KeyChain retry task; it does nothing when no service instance
     * exists.
     */
    public static void retryPermissionRequest() {
        if (instance != null)
            instance.askUserPermission();
    }

    /**
     * Checks in order: no policy gives false, an enabled Always-on VPN gives true, then the
     * profile and config decide. For example, with allow_vpn_bypass on, the "default" profile and
     * no stored start_vpn_on_start, the config default (false if absent) is used. With bypass off
     * or a non-default profile, the config default is used with true as its fallback.
     */
    private boolean shouldStartVpn() {
        if (! engine.policyFound()) {
            Log.i("SafeMove", "Policy XML not found. VPN configured off.");
            return false;
        }
        if (SafeMoveUtils.isAlwaysOnVpnEnabled(getApplicationContext()))
            return true;
        boolean isVpnDisabled = !prefs.getString("current_vpn_profile", "default").contentEquals("default");
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        boolean shouldStart;
        if (config.getBoolean("allow_vpn_bypass") && !isVpnDisabled) {
            if (!prefs.contains("start_vpn_on_start")) {
                shouldStart = config.getBoolean("start_vpn_on_start_default_value", false);
            } else {
                shouldStart = prefs.getBoolean("start_vpn_on_start", false);
            }
        } else {
            shouldStart = config.getBoolean("start_vpn_on_start_default_value", true);
        }
        return shouldStart;
    }

    private void askUserPermission() {
        askUserPermission(getApplicationContext());
    }

    /**
     * Applies the address, MTU, per-app rules, the mdm bypass and the metered flag to the current
     * builder, then establishes the tunnel. It returns the raw descriptor, or -1 after setting
     * ERROR.
     */
    @Override
    public int establish(String address, int mtu) {
        Log.i("SafeMove", "EstablishVpn");
        // The prefix length is fixed at 24 here, whatever the engine requested for this address.
        builder.addAddress(address, 24);

        builder.setMtu(mtu);

        // 0: no per-app rules, 1: only the listed apps use the VPN, 2: the listed apps bypass the VPN
        int perAppVpnMode;
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());

        // A stored preference wins over config. "Disallow" maps to 2, "Allow" to 1, and any other
        // string to 0.
        if (prefs.getString("per_app_vpn_mode", null) != null) {
            String settingsValue = prefs.getString("per_app_vpn_mode", null);

            switch(settingsValue)
            {
                case "Disallow":
                    perAppVpnMode = 2;
                    break;
                case "Allow":
                    perAppVpnMode = 1;
                    break;
                default:
                    perAppVpnMode = 0;
            }
        } else {
            perAppVpnMode = config.getInt("per_app_vpn_mode", 0);
        }

        ArrayList<String> perAppVpnApps = null;

        // Reads a comma-separated preference, else the config list; entries are trimmed, so "a, b"
        // becomes ["a", "b"].
        if (prefs.getString("per_app_vpn_applications", null) != null) {
            perAppVpnApps = new ArrayList<>(Arrays.asList(prefs.getString("per_app_vpn_applications", null).split(",")));
        } else if (config.getStringList("per_app_vpn_apps") != null) {
            perAppVpnApps = new ArrayList<>(config.getStringList("per_app_vpn_apps"));
        }

        if (perAppVpnApps != null) {
            for (int i=0; i < perAppVpnApps.size(); i++) perAppVpnApps.set(i, perAppVpnApps.get(i).trim());
        }

        // With Always-on VPN in lockdown mode, keep this app's own package on the allow list and off the disallow list
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && SafeMoveUtils.isAlwaysOnVpnEnabled(getApplicationContext()) && config.getBoolean("always_on_vpn_lockdown") && perAppVpnApps != null) {
            if (perAppVpnMode == 1) {
                if (! perAppVpnApps.contains(getApplicationContext().getPackageName())) {
                    if (DebugConfig.loggingEnabled)
                        Log.d("SafeMove", "Adding " + getApplicationContext().getPackageName() + " to the Per-App VPN allow list, because it was not included within the config.xml...");
                    perAppVpnApps.add(getApplicationContext().getPackageName());
                }
            } else if (perAppVpnMode == 2) {
                if (perAppVpnApps.contains(getApplicationContext().getPackageName())) {
                    if (DebugConfig.loggingEnabled)
                        Log.d("SafeMove", "Removing " + getApplicationContext().getPackageName() + " from the Per-App VPN disallow list, because it was included within the config.xml...");
                    perAppVpnApps.remove(getApplicationContext().getPackageName());
                }
            }
        }

        // Ends up true only in allow mode after at least one package was added. Disallow mode sets
        // it false, which lets the mdm bypass below add this app's package as one more disallowed
        // entry; allow and disallow entries cannot be mixed on one builder.
        boolean perAppVpnAppsConfigured = false;

        if (perAppVpnApps != null && (perAppVpnMode == 1 || perAppVpnMode == 2)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String packageName : perAppVpnApps) {
                    try {
                        if (perAppVpnMode == 1) {
                            builder.addAllowedApplication(packageName.trim());
                            perAppVpnAppsConfigured = true;
                        } else {
                            builder.addDisallowedApplication(packageName.trim());
                            perAppVpnAppsConfigured = false;
                        }
                        Log.i("SafeMove", String.format("VPN access %s for: %s", (perAppVpnMode == 1) ? "allowed" : "disallowed", packageName.trim()));
                    } catch (PackageManager.NameNotFoundException e) {
                        if (DebugConfig.loggingEnabled)
                            Log.w("SafeMove", String.format("Failed to set VPN access [%s] for app: %s", (perAppVpnMode == 1) ? "Allow" : "Disallow", packageName.trim()));
                    } catch (UnsupportedOperationException e) {
                        if (DebugConfig.loggingEnabled)
                            Log.e("SafeMove", "Cannot both allow and disallow applications");
                    }
                }
            } else {
                if (DebugConfig.loggingEnabled)
                    Log.w("SafeMove", "Application VPN access configuration not supported");
            }
        }

        // The bypass is dropped under Always-on VPN with lockdown on Android versions above O.
        boolean mdmBypass = config.getBoolean("mdm_bypass", false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && mdmBypass && SafeMoveUtils.isAlwaysOnVpnEnabled(getApplicationContext()) &&
                config.getBoolean("always_on_vpn_lockdown")) {
            if (DebugConfig.loggingEnabled)
                Log.d("SafeMove", "Disabled <mdm_bypass> because of <always_on_vpn> and <always_on_vpn_lockdown>");
            mdmBypass = false;
        }

        // Disallowing this app's own package routes its traffic outside the tunnel; an unknown
        // package is only logged.
        if (mdmBypass && ! perAppVpnAppsConfigured) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    builder.addDisallowedApplication(getApplicationContext().getPackageName());
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    if (DebugConfig.loggingEnabled)
                        Log.e("SafeMove", "Disallowing app from VPN failed: ", e);
                }
            } else if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "Disallowing app from VPN not supported.");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            builder.setMetered(false);
        try {
            // detachFd hands ownership of the raw descriptor to the caller, so the
            // ParcelFileDescriptor no longer closes it.
            ParcelFileDescriptor vpnFd = builder.establish();
            if (vpnFd != null) return vpnFd.detachFd();
            Log.i("SafeMove", "EstablishVpn failed to establish connection");
            setVpnState(VpnState.ERROR);
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.i("SafeMove", "EstablishVpn exception " + e);
            setVpnState(VpnState.ERROR);
        }
        return -1;
    }

    /**
     * Returns true when a certificate is available (installed or selected in the key store), a
     * config file exists and shouldStartVpn agrees; it also re-applies Always-on handling through
     * MiniMdm. On false with KeyChain storage and no alias, it starts the KeyChain prompt as a
     * side effect.
     */
    boolean checkStart() {
        // No reconnect attempts after an error
        if (status == VpnState.ERROR)
            return false;
        if ((SafeMoveUtils.hasCertificates(getApplicationContext()) || SafeMoveKeyStore.getInstance(getApplicationContext()).isCertificateSelected()) &&
                SafeMoveUtils.hasAnyConfigFile(getApplicationContext()) && shouldStartVpn()) {
            if (DebugConfig.loggingEnabled)
                Log.i("SafeMove", "SafeMove VPN configured ON, but status is DISCONNECTED: try to start VPN again...");
            if (SafeMoveUtils.isAlwaysOnVpnEnabled(getApplicationContext())) {
                if (DebugConfig.loggingEnabled)
                    Log.d("SafeMove", "SafeMove VPN is configured to be an Always-on VPN, re-enabling it as well...");
                MiniMdm.getInstance(getApplicationContext()).handleAlwaysOnVpnAndVpnLockdown();
            }
            return true;
        }
        // If the keys are kept in the KeyChain but no alias is known yet, ask the user for access
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        if (config.getString("vpnkeystorage").equals("keychain") &&
                SafeMoveUtils.getKeyChainAlias(getApplicationContext(), null) == null)
            askKeyChainAccess("");
        return false;
    }

    /**
     * Creates one partial wake lock lazily and reuses it. Each acquire passes the timeout through,
     * so the lock releases itself without an explicit release.
     */
    private void acquireWakeLock(int timeoutMs) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SafeMove:VpnService");
        }
        Log.i(TAG, "mWakeLock " + wakeLock.isHeld());
        wakeLock.acquire(timeoutMs);
    }

    /**
     * Engine callback; holds the wake lock for the 5 ms timeout passed to acquireWakeLock.
     */
    @Override
    public void getWakeLock() {
        Log.i(TAG, "getWakeLock");
        acquireWakeLock(5);
    }

    /**
     * Order matters: the handler must exist before the engine, which receives it, and before
     * receivers and callbacks, which post to it. prefs must also be set before setVpnState, which
     * edits them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (DebugConfig.loggingEnabled)
            Log.i("SafeMove", "SafeMoveVpnService.onCreate()");
        // Foreground mode is entered only when a config XML is present; onStartCommand repeats
        // this check.
        if (SafeMoveUtils.hasConfigXml(getApplicationContext()))
            SafeMoveUtils.startForegroundSafely(this);

        Intent intentUpdaterService = new Intent(getApplicationContext(), UpdaterService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getApplicationContext().startForegroundService(intentUpdaterService);
        else
            getApplicationContext().startService(intentUpdaterService);

        instance = this;
        workerThread = new HandlerThread("SafeMove VPN worker");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        engine = VpnBackendFactory.createBackend(getApplicationContext(), this, handler);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        IntentFilter restartFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_RESTART");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(restartReceiver, restartFilter);
        // Ensure this gets initialized before we need it
        SafeMoveKeyStore.getInstance(getApplicationContext());
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

        IntentFilter statusQueryFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusQueryReceiver, statusQueryFilter);
        IntentFilter vpnStatusFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(vpnStatusReceiver, vpnStatusFilter);

        IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        getApplicationContext().registerReceiver(airplaneReceiver, airplaneFilter);
        IntentFilter idleFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        getApplicationContext().registerReceiver(idleReceiver, idleFilter);

        // The initial state depends only on whether the engine found a policy.
        setVpnState(engine.policyFound() ? VpnState.VPN_DISCONNECTED : VpnState.VPN_NOT_CONFIGURED);

        // VPN networks are watched passively with registerNetworkCallback, while requestNetwork
        // actively asks for an internet-capable network whose properties feed
        // capabilitiesCallback.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder vpnRequestBuilder = new NetworkRequest.Builder();
        vpnRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        vpnRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        cm.registerNetworkCallback(vpnRequestBuilder.build(), defaultNetworkCallback);
        NetworkRequest.Builder internetRequestBuilder = new NetworkRequest.Builder();
        internetRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        cm.requestNetwork(internetRequestBuilder.build(), capabilitiesCallback);
        broadcastServiceStatus();
    }

    /**
     * Stops the engine directly on the calling thread, because the worker thread quits below.
     * quitSafely still runs messages already due and drops delayed ones such as pending retries.
     */
    @Override
    public void onDestroy() {
        if (DebugConfig.loggingEnabled)
            Log.i("SafeMove", "SafeMoveVpnService.onDestroy()");
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        engine.stop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(restartReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusQueryReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(vpnStatusReceiver);
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(defaultNetworkCallback);
        cm.unregisterNetworkCallback(capabilitiesCallback);
        getApplicationContext().unregisterReceiver(idleReceiver);
        getApplicationContext().unregisterReceiver(airplaneReceiver);
        if (SafeMoveUtils.hasConfigXml(getApplicationContext()))
            SafeMoveUtils.stopForegroundSafely(this);
        handler.removeCallbacks(keyChainRetryTask);
        workerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * When users may bypass the VPN, revocation is saved as start_vpn_on_start=false so that
     * shouldStartVpn keeps it off later.
     */
    @Override
    public void onRevoke() {
        if (DebugConfig.loggingEnabled)
            Log.i("SafeMove", "SafeMoveVpnService.onRevoke()");
        if (ConfigStore.getInstance(getApplicationContext()).getBoolean("allow_vpn_bypass"))
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("start_vpn_on_start", false).apply();
        stopVpn();
    }

    /**
     * Reacts only to current_vpn_profile. A switch to a non-default profile schedules a restart,
     * after marking it pending if the VPN is not started. A switch back to default stops the VPN
     * and releases the notifier when a change was pending; otherwise it schedules a restart 1 s
     * out.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.contentEquals("current_vpn_profile")) {
            Log.d(TAG, "Vpn profile change:" + prefs.getString("current_vpn_profile", "N/A"));
            if (prefs.getString("current_vpn_profile", "default").contentEquals("default")) {
                if (profileChangePending) {
                    stopVpn();
                    if (activeWatcher != null) activeWatcher.release();
                    profileChangePending = false;
                    return;
                }
            } else {
                if (! vpnStarted) profileChangePending = true;
                if (! vpnStarted && ! profileChangePending)
                    return;
            }
            handler.removeCallbacks(restartTask);
            handler.postDelayed(restartTask, 1000);
        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, with a null intent,
     * which is why the intent is checked before use.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SafeMoveUtils.hasConfigXml(getApplicationContext()))
            SafeMoveUtils.startForegroundSafely(this);

        if (intent != null) {
            if (DebugConfig.loggingEnabled)
                Log.i("SafeMove", "SafeMoveVpnService onStartCommand " + intent.getAction());
            if (intent.getAction().equals("net.fenrirel.cip.VPN_START_VPN_SERVICE") || intent.getAction().equals("net.fenrirel.cip.VPN_UPDATE_CONNECTION_STATE")) {
                updateVpnState();
            } else if (intent.getAction().equals("net.fenrirel.cip.NETWORK_CONNECTED")) {
                handler.removeCallbacks(interfaceChangeTask);
                handler.post(interfaceChangeTask);
                notifyNetworkConnected();
                // After a network comes back, the engine is started again if the VPN should be
                // started but the engine stopped.
                if (vpnStarted && ! engine.isRunning())
                    startVpn();
            } else if (intent.getAction().equals("net.fenrirel.cip.ACTION_NO_CONNECTION")) {
                notifyNoConnection();
            } else if (intent.getAction().equals("net.fenrirel.cip.VPN_START") && ! vpnStarted) {
                ConfigStore config = ConfigStore.getInstance(getApplicationContext());
                if (config.getString("vpnkeystorage").equals("keychain") &&
                        SafeMoveUtils.getKeyChainAlias(getApplicationContext(), null) == null)
                    askKeyChainAccess("");
                else
                    startVpn();
            } else if (intent.getAction().equals("net.fenrirel.cip.VPN_STOP")) {
                // Cleared so that a later start can open the KeyChain picker again.
                keyChainAsking = false;
                stopVpn();
            }
            broadcastServiceStatus();
        }
        return START_STICKY;
    }

    /**
     * Proceeds only when checkStart passes or KeyChain storage is configured. With permission
     * granted, it either verifies KeyChain key access on the worker thread or starts directly.
     * Without permission, it flags the notifier and opens the permission dialog if it has not been
     * asked yet.
     */
    private void askUserPermission(Context context) {
        if (DebugConfig.loggingEnabled)
            Log.i(TAG, "askUserPermission()");
        if (checkStart() || ConfigStore.getInstance(getApplicationContext()).getString("vpnkeystorage").equals("keychain")) {
            if (DebugConfig.loggingEnabled)
                Log.i(TAG, "checkStart true, or KeyChain in use");
            Intent intentPrepare = VpnService.prepare(getApplicationContext());
            if (intentPrepare == null) {
                if (DebugConfig.loggingEnabled)
                    Log.i(TAG, "Already have VPN permission");
                if (ConfigStore.getInstance(getApplicationContext()).getString("vpnkeystorage").equals("keychain") && !SafeMoveKeyStore.getInstance(getApplicationContext()).isCertificateSelected()) {
                    // KeyChain.getPrivateKey blocks and must not run on the main thread, so the
                    // check is posted to the worker handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final String alias = SafeMoveUtils.getKeyChainAlias(getApplicationContext(), "");
                            if (DebugConfig.loggingEnabled)
                                Log.i(TAG, "Checking KeyChain access for the alias: " + alias);
                            PrivateKey privateKey;
                            try {
                                privateKey = KeyChain.getPrivateKey(getApplicationContext(), alias);
                            } catch (InterruptedException e) {
                                privateKey = null;
                                if (DebugConfig.loggingEnabled)
                                    Log.e("SafeMove", "InterruptedException at SafeMoveVpnService.askUserPermission(): ", e);
                            } catch (KeyChainException e) {
                                privateKey = null;
                                if (DebugConfig.loggingEnabled)
                                    Log.e("SafeMove", "KeyChainException at SafeMoveVpnService.askUserPermission(): ", e);
                            }
                            // A null key from either failure path is handled the same as missing
                            // access: the user is asked again for this alias.
                            if (privateKey == null) {
                                if (DebugConfig.loggingEnabled)
                                    Log.i(TAG, "No access to the desired KeyChain keys");
                                askKeyChainAccess(alias);
                            } else {
                                if (DebugConfig.loggingEnabled)
                                    Log.i(TAG, "KeyChain access found, starting the VPN...");
                                startVpn();
                            }
                        }
                    });
                } else {
                    if (DebugConfig.loggingEnabled)
                        Log.i(TAG, "Starting the VPN...");
                    startVpn();
                }
            } else {
                if (DebugConfig.loggingEnabled)
                    Log.i(TAG, "No VPN permission, asking from the user...");
                // VpnServiceDialog.questionAsked keeps the dialog from being launched again while
                // a question is already out.
                if (activeWatcher != null) activeWatcher.onPermissionRequired();
                if (! VpnServiceDialog.questionAsked) {
                    Intent intent = new Intent(context, VpnServiceDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * These static helpers forward to the current notifier and do nothing when none exists.
     */
    public static void notifyNetworkConnected() {
        if (activeWatcher != null) activeWatcher.onNetworkConnected();
    }

    public static void notifyNoConnection() {
        if (activeWatcher != null) activeWatcher.onNoConnection();
    }

    public static void onPermissionRequired() {
        if (activeWatcher != null) activeWatcher.onPermissionRequired();
    }

    /**
     * A missing policy sets VPN_NOT_CONFIGURED, and then shouldStartVpn is false, so only the stop
     * branch can still run. A needed start creates a fresh notifier before asking for permission.
     */
    private void updateVpnState() {
        if (! engine.policyFound()) {
            setVpnState(VpnState.VPN_NOT_CONFIGURED);
        }
        boolean shouldStart = shouldStartVpn();
        if (shouldStart && ! engine.isRunning()) {
            if (activeWatcher != null) activeWatcher.release();
            activeWatcher = new VpnNotifier(getApplicationContext(), handler);
            askUserPermission(getApplicationContext());
        } else if (! shouldStart && engine.isRunning()) {
            stopVpn();
        }
    }

    /**
     * Sends the current VpnState and started flag through the local broadcast manager, so only
     * receivers inside this app get them.
     */
    private void broadcastServiceStatus() {
        Intent intent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS");
        intent.putExtra("EXTRA_VPN_SERVICE_STATE", status);
        intent.putExtra("EXTRA_VPN_STARTED", vpnStarted);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * stopVpn and startVpn remove any pending copy before posting, so repeated calls collapse into
     * one run on the worker thread.
     */
    private void stopVpn() {
        handler.removeCallbacks(stopTask);
        handler.post(stopTask);
    }

    private void startVpn() {
        handler.removeCallbacks(startTask);
        handler.post(startTask);
    }

    /**
     * The picker needs a foreground activity. Its result goes to the SafeMoveKeyStore instance,
     * with no key type, issuer or server filter, and the given alias preselected.
     */
    private void askKeyChainAccess(final String alias) {
        if (!keyChainAsking && SafeMove.getCurrentActivity() != null) {
            if (DebugConfig.loggingEnabled)
                Log.i(TAG, "Asking KeyChain access from the user...");
            keyChainAsking = true;
            KeyChain.choosePrivateKeyAlias (
                    SafeMove.getCurrentActivity(),
                    SafeMoveKeyStore.getInstance(getApplicationContext()),
                    null,
                    null,
                    null,
                    alias);
        } else {
            // Also reached while a picker is already open, so the permission request is retried
            // every 5 s until keyChainAsking is cleared or an activity appears.
            if (DebugConfig.loggingEnabled)
                Log.i(TAG, "Could not ask for the KeyChain access due to the UI not being present, asking again...");
            handler.removeCallbacks(keyChainRetryTask);
            handler.postDelayed(keyChainRetryTask, 5000);
        }
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Static so that static helpers and releaseNotifier can reach it; startTask and updateVpnState
     * replace it after releasing the old one.
     */
    static VpnNotifier activeWatcher;

    private String[] getActiveInterface() {
        if (DebugConfig.loggingEnabled)
            Log.d("SafeMove", "SafeMoveVpnService.getActiveInterface()");
        String[] returnValues = new String[] {"noconnection", "0.0.0.0", "0"};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            List<NetworkInterface> availableInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (localAddress != null && interfaceType != null && Build.VERSION.SDK_INT >= 26) {
                returnValues[0] = interfaceType;
                returnValues[1] = localAddress;
                // Only when LinkProperties gave no MTU is it looked up by interface name; the
                // found value is cached in the field for later calls.
                if (mtu == 0) {
                    for (NetworkInterface networkInterface : availableInterfaces) {
                        if (networkInterface.getName().equals(interfaceName)) {
                            mtu = networkInterface.getMTU();
                            if (DebugConfig.loggingEnabled)
                                Log.i(TAG, "Potential change MTU: " + mtu);
                        }
                    }
                }
                returnValues[2] = String.valueOf(mtu);
            } else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                            activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                        // If the active network connection is mobile data or DUN (dial-up network),
                        //   look for a network whose interface has a common mobile data interface name.
                        returnValues[0] = "mobile";
                        String mobileInterfaceName = "";
                        // Scans all networks for an interface name that contains a common mobile
                        // pattern. It stops at the first one with a usable IPv4 address; otherwise
                        // the last matching name is kept.
                        for (Network network : connectivityManager.getAllNetworks()) {
                            String linkInterfaceName = connectivityManager.getLinkProperties(network).getInterfaceName();
                            if (linkInterfaceName != null &&
                                (linkInterfaceName.contains("rmnet") || linkInterfaceName.contains("wwan")  || linkInterfaceName.contains("usb") || linkInterfaceName.contains("radio") || linkInterfaceName.contains("ccmni"))) {
                                String mobileInterfaceAddress = "";
                                for (NetworkInterface networkInterface : availableInterfaces) {
                                    if (networkInterface.getName().equals(linkInterfaceName)) {
                                        mobileInterfaceAddress = getInterfaceAddress(networkInterface);
                                        break;
                                    }
                                }
                                mobileInterfaceName = linkInterfaceName;
                                if (! "0.0.0.0".equals(mobileInterfaceAddress)) {
                                    Log.d("SafeMove", "The active interface for the User " + SafeMoveUtils.getAndroidUserId() + " is the mobile data interface and its name is: " + mobileInterfaceName);
                                    break;
                                }
                            }
                        }
                        // If mobileInterfaceName still has the default value (empty String), no mobile data interface was found
                        if (mobileInterfaceName.equals("")) {
                            // No mobile interface matched, so the defaults are returned early, and
                            // this return skips the network info broadcast below.
                            returnValues[0] = "noconnection";
                            returnValues[1] = "0.0.0.0";
                            returnValues[2] = "0";
                            if (DebugConfig.loggingEnabled)
                                Log.d("SafeMove", "Potential change in active network, current network for the User " + SafeMoveUtils.getAndroidUserId() + " is type: " + returnValues[0] + ", IP: " + returnValues[1] + ", MTU: " + returnValues[2]);
                            return returnValues;
                        }
                        for (NetworkInterface networkInterface : availableInterfaces) {
                            if (networkInterface.getName().equals(mobileInterfaceName)) {
                                returnValues[1] = getInterfaceAddress(networkInterface);
                                returnValues[2] = String.valueOf(networkInterface.getMTU());
                                break;
                            }
                        }
                    } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // If the active network connection is Wi-Fi, assign it to be the output...
                        returnValues[0] = "wifi";
                        // The Wi-Fi address starts from WifiManager's integer form, which
                        // Formatter.formatIpAddress turns into dotted text.
                        WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                        int wifiInterfaceAddressNumbers = 0;
                        if (wifiInfo != null) wifiInterfaceAddressNumbers = wifiInfo.getIpAddress();
                        String wifiInterfaceAddressWifiManager = Formatter.formatIpAddress(wifiInterfaceAddressNumbers);
                        returnValues[1] = wifiInterfaceAddressWifiManager;
                        String wifiInterfaceName = "";
                        for (NetworkInterface networkInterface : availableInterfaces) {
                            String networkInterfaceName = networkInterface.getName();
                            if (networkInterfaceName.contains("wlan") || networkInterfaceName.contains("eth")) {
                                wifiInterfaceName = networkInterfaceName;
                                String wifiInterfaceAddress = getInterfaceAddress(networkInterface);
                                if (! wifiInterfaceAddressWifiManager.equals(wifiInterfaceAddress)) {
                                    if (DebugConfig.loggingEnabled)
                                        Log.w("SafeMove", "Mismatch with Wi-Fi IP addresses: " + wifiInterfaceAddressWifiManager + " vs. " + wifiInterfaceAddress);
                                    if (! "0.0.0.0".equals(wifiInterfaceAddress))
                                        returnValues[1] = wifiInterfaceAddress;
                                    if (DebugConfig.loggingEnabled)
                                        Log.w("SafeMove", "Selected the Wi-Fi IP address: " + returnValues[1]);
                                }
                                returnValues[2] = String.valueOf(networkInterface.getMTU());
                                if (DebugConfig.loggingEnabled)
                                    Log.d("SafeMove", "The active interface for the User " + SafeMoveUtils.getAndroidUserId() + " is the Wi-Fi interface and its name is: " + wifiInterfaceName);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // A failing interface enumeration leaves whatever values were set before the
            // exception.
            Log.e("SafeMove", "SocketException at SafeMoveVpnService.getActiveInterface():", e);
        }
        if (DebugConfig.loggingEnabled)
            Log.d("SafeMove", "Potential change in active network, current network for the User " + SafeMoveUtils.getAndroidUserId() + " is type: " + returnValues[0] + ", IP: " + returnValues[1] + ", MTU: " + returnValues[2]);
        Intent intent = new Intent();
        intent.setAction("net.fenrirel.cip.ACTION_VPN_NETWORK_INFO");
        intent.putExtra("EXTRA_VPN_NETWORK_TYPE", returnValues[0]);
        intent.putExtra("EXTRA_VPN_NETWORK_IP", returnValues[1]);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        return returnValues;
    }

    private String getInterfaceAddress(NetworkInterface networkInterface) {

        List<InetAddress> ips = Collections.list(networkInterface.getInetAddresses());
        for (InetAddress ip : ips) {

            String ipaddress = ip.getHostAddress();
            if (ip instanceof Inet4Address && !ip.isAnyLocalAddress() && !ip.isLinkLocalAddress() && !ip.isLoopbackAddress()) {
                return ipaddress;
            }
        }
        return "0.0.0.0";
    }

    /**
     * A new builder per call gives each tunnel setup a clean configuration; the session name is
     * the one shown in the system VPN settings.
     */
    @Override
    public void createBuilder() {
        builder = new VpnService.Builder();
        builder.setSession(getString(R.string.app_title));
    }

    /**
     * Protected sockets bypass the VPN, which keeps the engine's own traffic from being routed
     * back into the tunnel.
     */
    @Override
    public boolean protectSocket(int socket) {
        return protect(socket);
    }

    @Override
    public String[] getActiveInterfaceInfo() {
        return getActiveInterface();
    }

    /**
     * Errors are logged and swallowed, so one rejected DNS server or route does not stop the
     * remaining configuration.
     */
    @Override
    public void addDnsServer(String server) {
        try {
            builder.addDnsServer(server);
        } catch (Exception e) {
            Log.e(TAG, "addDnsServer:", e);
        }
    }

    @Override
    public void addRoute(String address, int prefixLength) {
        try {
            builder.addRoute(address, prefixLength);
        } catch (Exception e) {
            Log.e(TAG, "AddRoute:", e);
        }
    }

    /**
     * Unlike DNS and routes, a rejected address is not caught here, and the exception reaches the
     * engine.
     */
    @Override
    public void addAddress(String address, int prefixLength) {
        builder.addAddress(address, prefixLength);
    }

    /**
     * Static so that code outside the service can drop the notifier; the field is cleared so that
     * later notify calls do nothing.
     */
    public static void releaseNotifier() {
        if (activeWatcher != null) {
            activeWatcher.release();
            activeWatcher = null;
        }
    }

    /**
     * CONNECTED, DISCONNECTED and ERROR are the states that write timestamps in setVpnState; ERROR
     * also makes checkStart refuse any restart.
     */
    public enum VpnState {VPN_NOT_CONFIGURED, VPN_CONNECTED, VPN_CONNECTING, VPN_DISCONNECTING, VPN_DISCONNECTED, ERROR, NETWORK_ERROR};
}
