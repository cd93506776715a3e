/*
 * Runs the native NGN engine as a process-wide singleton VPN backend on a worker thread named NGN.
 * start() re-reads the config and starts the worker. The worker builds the tunnel through vpnHost,
 * then blocks inside Androidngn.open for the whole session. The engine reports progress through
 * status(), which turns each text into a STATE_ code. Every change is sent as a local broadcast.
 * stop() asks the engine to end and parks the old worker in stoppedThread, so start() cannot begin
 * a new session until open has returned.
 */
package net.fenrirel.android.cip.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidngn.Androidngn;
import androidngn.NgnObserver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evteria.Evteria;
import evteria.NgnIfaceChange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.fenrirel.android.cip.ConfigManager;
import net.fenrirel.android.cip.R;

public class NgnVpnBackend  implements VpnBackend, NgnObserver, NgnIfaceChange {
    private static String LOG_TAG = "SafeMoveNgn";

    /**
     * Static flag, set just before Androidngn.open and cleared when it returns; start() also
     * resets it when it builds a new worker.
     */
    private static boolean running = false;

    /**
     * Worker for the current or next session; stop() sets it to null and it is rebuilt when the
     * session ends or by start().
     */
    private Thread thread = null;
    /**
     * Worker handed over by stop(); start() refuses to begin while it is still alive.
     */
    private Thread stoppedThread = null;
    private Context context;
    private VpnEventHandler vpnHost;
    private static NgnVpnBackend instance = null;
    /**
     * Replaced on every start(), so edits to the config file apply from the next session.
     */
    private NgnConfig config;
    /**
     * Holds one of the VpnBackend STATE_ codes; status() updates it, and the end of a session
     * resets it to disconnected.
     */
    private int state = STATE_DISCONNECTED;
    /**
     * Bracketed text from the last status message containing "version"; empty until one arrives.
     */
    private String version ="";

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // If the flag is already set, this pass only reports the current status and does not
            // open a second engine.
            if(running) {
                broadcastStatus();
                return;
            }

            vpnHost.createBuilder();
            vpnHost.addRoute("0.0.0.0", 0);
            // The NgnConfig default is "", so DNS is added only when the file sets a non-empty dns
            // key.
            if (config.getDns() != null && config.getDns().length() > 0) {
                Log.i(LOG_TAG, "Set dns ["+config.getDns()+"]");
                vpnHost.addDnsServer(config.getDns());
            }
            Log.d(LOG_TAG, ("open:local address[" + config.getLocalAddress() + "] mtu[" + config.getMtu() + "] server[" + config.getServer() + "] useCertificate[" + config.isUseCertificate() + "] path["+context.getFilesDir().getAbsolutePath()+"]"));

            // Set and broadcast before open because open does not return until the session ends.
            running = true;
            broadcastStatus();

            // establish yields the tunnel descriptor, which is handed to the engine together with
            // the app files directory.
            Androidngn.open(vpnHost.establish(config.getLocalAddress(), config.getMtu()), context.getFilesDir().getAbsolutePath());
            Log.i(LOG_TAG, "Androidngn.open out");

            // open has returned, so the session is over; listeners get running=false and the
            // disconnected state.
            running = false;
            state = STATE_DISCONNECTED;
            broadcastStatus();

            // A Thread can be started only once, so a fresh worker is prepared here for the next
            // start().
            thread = new Thread(runnable);
            thread.setName("NGN");
        }
    };

    private NgnVpnBackend(Context context, VpnEventHandler vpnHost, Handler mainLoopHandler) {
        this.context = context;
        this.vpnHost = vpnHost;
        config = new NgnConfig(this.context);
        thread = new Thread(runnable);
        thread.setName("NGN");
        // Registers this object with both native libraries so that their callbacks (status, socket
        // protection, interface queries) reach it.
        Androidngn.registerCallback(this);
        Evteria.registerIfaceCallback(this);
    }

    /**
     * Only the first call creates the instance; context and vpnHost passed on later calls are
     * ignored.
     */
    public static VpnBackend getInstance(Context context, VpnEventHandler vpnHost, Handler mainLoopHandler) {
        if (instance == null ) {
            instance = new NgnVpnBackend(context, vpnHost, mainLoopHandler);
        }
        return instance;
    }

    @Override
    public boolean isNgn() {
        return true;
    }

    @Override
    public boolean policyFound() {
        // True only when the last config read gave a non-empty server value, so a missing file
        // counts as no policy.
        return config.getServer() != null && config.getServer().length() > 0;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void interfaceChange(String iface) {
        // Forwarded unchanged to Evteria; this class keeps no network state of its own.
        Evteria.interfaceChange(iface);
    }

    @Override
    public void idleModeChange(boolean b) {
        Evteria.idleModeChange(b);
    }

    @Override
    public void airPlaneModeChange(boolean b) {
        Evteria.airPlaneModeChange(b);
    }

    @Override
    public String getActiveIP(){
        // Uses the second entry of vpnHost.getActiveInterfaceInfo(); fewer than two entries throws
        // ArrayIndexOutOfBoundsException.
        return vpnHost.getActiveInterfaceInfo()[1];
    }

    @Override
    public boolean protectGoFd(long fd) {
        // The native side passes the descriptor as long; it is narrowed to int for vpnHost.
        return vpnHost.protectSocket((int) fd);
    }

    @Override
    public void sendStatus() {
        broadcastStatus();
    }

    /**
     * Synchronized, because the service starts from its worker thread (startTask) and from the
     * main thread (the status receiver's retry): unguarded, both pass the isAlive check.
     */
    @Override
    public synchronized void start() {
        Log.i(LOG_TAG, "start");
        config = new NgnConfig(context); //Force re-read of config file
        // thread is null only after stop(); a new worker is built here unless the previous one is
        // still inside open.
        if (thread == null) {
            if (stoppedThread != null && stoppedThread.isAlive()) {
                // The stopped worker is still ending; it prepares a fresh thread when it returns.
                return;
            }
            thread = new Thread(runnable);
            thread.setName("NGN");
            // Without this reset, the new worker could see a leftover true flag, take the
            // early-return path and never open the engine.
            running = false;
        }
        // A second start() while a session is live does nothing, because the worker is already
        // alive.
        if(!thread.isAlive()) {
            thread.start();
        }
    }

    @Override
    public void stop() {
        Log.i(LOG_TAG, "stop");
        // When no session is running, stop() does nothing and sends no broadcast.
        if (running) {
            Log.i(LOG_TAG, "stopping");
            state = STATE_STOPPING;
            Androidngn.stop();
            // Handing the worker to stoppedThread makes start() wait until the engine has actually
            // returned.
            stoppedThread = thread;
            thread = null;
            broadcastStatus();
        }
    }


    @Override
    public void status(String status) {
        // Matching is by substring and the first hit wins. For example, a text containing both
        // "Connected" and "error: dial" gives STATE_CONNECTED.
        if (status.contains("Connecting")) {
            state = STATE_NEGOTIATING;
        } else if (status.contains("Connected")) {
            state = STATE_CONNECTED;
        } else if (status.contains("Stopping")) {
            state = STATE_STOPPING;
        } else if (status.contains("Stopped")) {
            state = STATE_DISCONNECTED;
        } else if ( (status.contains("error: Could not read file")) ||
                (status.contains("error: Could not read CA file")) ||
                (status.contains("error: certificates"))){
            state = STATE_ERROR;
        } else if (status.contains("error: dial")) {
            state = STATE_CONNECTION_ERROR;
        } else if (status.contains("error: error")) {
            state = STATE_ERROR;
        } else if (status.contains("version")) {
            version = extractBracketed(status);
        } else {
            Log.e(LOG_TAG, "Unknown ngn error");
            state = STATE_ERROR;
        }
        broadcastStatus();
        Log.i(LOG_TAG, "Ngn:"+status);
    }

    private String describeState(int state) {
        // STATE_DISCONNECTED and any unlisted code map to DEFAULT_STATUS.
        return state == STATE_NEGOTIATING ? NEGOTIATING_STATUS :
                state == STATE_CONNECTED ? TUNNELS_STATUS :
                        state == STATE_ERROR ? ERROR_STATUS :
                                state == STATE_CONNECTION_ERROR ? CONNECTION_ERROR_STATUS :
                                        state == STATE_STOPPING ? STOPPING_STATUS: DEFAULT_STATUS;
    }

    private String extractBracketed(String status) {
        // Returns the text between the first "[" and the first "]", e.g. "version [abc]" gives
        // "abc". A text without "]" makes substring throw StringIndexOutOfBoundsException.
        return status.substring(status.indexOf("[")+1, status.indexOf("]"));
    }

    private void broadcastStatus() {
        Log.i(LOG_TAG,"started:["+running+"]state:["+describeState(state)+"]");
        // The intent is sent through LocalBroadcastManager, so only receivers inside this app get
        // it; it carries both the raw code and the derived service state.
        Intent vpnServiceIntent = new Intent("net.fenrirel.cip.ACTION_VPN_STATUS");
        // The title extra is the string resource id, an int, not the resolved text.
        vpnServiceIntent.putExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ngn);
        vpnServiceIntent.putExtra("EXTRA_VPN_RUNNING", running);
        vpnServiceIntent.putExtra("EXTRA_STATUS_TEXT", describeState(state));
        vpnServiceIntent.putExtra("EXTRA_VPN_STATE", state);
        vpnServiceIntent.putExtra("EXTRA_VPN_SERVICE_STATE", getServiceState());
        vpnServiceIntent.putExtra("EXTRA_VPN_VERSION", version);
        LocalBroadcastManager.getInstance(context).sendBroadcast(vpnServiceIntent);
    }

    private SafeMoveVpnService.VpnState getServiceState() {
        // STATE_DISCONNECTED and any unlisted code fall through to VPN_DISCONNECTED.
        SafeMoveVpnService.VpnState state = SafeMoveVpnService.VpnState.VPN_DISCONNECTED;
        if (this.state == STATE_NEGOTIATING) {
            state = SafeMoveVpnService.VpnState.VPN_CONNECTING;
        } else if (this.state == STATE_CONNECTED) {
            state = SafeMoveVpnService.VpnState.VPN_CONNECTED;
        } else if (this.state == STATE_CONNECTION_ERROR) {
            state = SafeMoveVpnService.VpnState.NETWORK_ERROR;
        } else if (this.state == STATE_ERROR) {
            state = SafeMoveVpnService.VpnState.ERROR;
        } else if (this.state == STATE_STOPPING) {
            state = SafeMoveVpnService.VpnState.VPN_DISCONNECTING;
        }
        return state;
    }

    /**
     * Starts from fixed defaults and overrides them from a key=value file. If no file exists, the
     * defaults stay, with an empty server, so policyFound() is false.
     */
    private class NgnConfig {
        private String localAddress;
        private int mtu;
        private boolean useCertificate;
        private String server;
        private String dns;

        public NgnConfig(Context context) {
            localAddress = "192.168.87.2";
            dns = "";
            mtu = 1500;
            useCertificate = true;
            server = "";
            File file = new File(context.getFilesDir()+"/ngn.toml");
            // The file named by the current "ngn" element wins over ngn.toml, but only if it
            // exists in the files directory.
            String currentFileName = ConfigManager.getInstance(context).getCurrentElementFile("ngn");
            if (!currentFileName.isEmpty()) {
                File localFile = new File(context.getFilesDir()+"/"+currentFileName);
                if (localFile.exists()) {
                    file = localFile;
                }
            }

            if (!file.exists()) {
                return;
            }
            // try-with-resources closes both streams; an IOException midway keeps the values
            // parsed up to that point.
            try (FileInputStream fis = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    parseLine(line);
                };
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        private void parseLine(String line) {
            // Lines without exactly one "=" are skipped, such as section headers or server = "a=b"
            // (three tokens); unknown keys are ignored too.
            String[] tokens = line.split("=");
            if (tokens.length != 2) {
                return;
            }
            tokens[0] = trimQuotes(tokens[0]);
            tokens[1] = trimQuotes(tokens[1]);
            switch (tokens[0]) {
                case "localAddress":
                    localAddress = tokens[1];
                    break;
                case "mtu":
                    try {
                        // A value that is not a number is logged and leaves mtu at its earlier
                        // value (1500 by default).
                        mtu = Integer.parseInt(tokens[1]);
                        Log.i(LOG_TAG,"mtu:"+mtu);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Could not parse mtu value");
                    }
                    break;
                case "useCertificate":
                    // Only "true", in any letter case, gives true; every other value gives false.
                    useCertificate = Boolean.parseBoolean(tokens[1]);
                    break;
                case "server":
                    server = tokens[1];
                    break;
                case "dns":
                    dns = tokens[1];
                    break;
            }
        }

        String trimQuotes(String s) {
            return s.trim().replace("\"", "");
        }

        public String getLocalAddress() {
            return localAddress;
        }

        public int getMtu() {
            return mtu;
        }

        public boolean isUseCertificate() {
            return useCertificate;
        }

        public String getServer() {
            return server;
        }

        public String getDns() { return dns; }

    }
}
