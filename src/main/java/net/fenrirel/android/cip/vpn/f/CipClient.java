package net.fenrirel.android.cip.vpn.f;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

/**
 * The class takes care of connection and communication status and helper
 * functionality between the command-thread and the main thread. It breaks the
 * text lines to different status variables and broadcasts status to the user
 * interface.
 */
public class CipClient {

    /**
     * Null means not connected: connectIfNeeded opens a socket only when this is null, and
     * readResponses sets it back to null.
     */
    private Socket s;
    private OutputStream mOut;
    private InputStream mIn;
    private InputStreamReader mReader;
    private boolean running = false;
    /**
     * Created on the first sendCommand call, with a capacity of 10.
     */
    private ArrayBlockingQueue<String> commands;
    private CipStatus status = null;
    private HandlerThread statusThread = null;
    private HandlerThread commandThread = null;
    private Handler statusHandler = null;
    private Handler commandHandler = null;

    private Context context;

    public CipClient(Context context) {
        this.context = context;

        statusThread = new HandlerThread("CipStatus");
        statusThread.start();
        statusHandler = new Handler(statusThread.getLooper());

        commandThread = new HandlerThread("CipCmd Process");
        commandThread.start();
        commandHandler = new Handler(commandThread.getLooper());

        // Created once and later only reset, never replaced, so both threads always work on the
        // same object.
        status = new CipStatus(context);
    }

    /**
     * Any code that matches none of the three literal state names, including -1, maps to
     * VPN_DISCONNECTED.
     */
    private SafeMoveVpnService.VpnState toServiceState(int i) {
        SafeMoveVpnService.VpnState vpnServiceState = SafeMoveVpnService.VpnState.VPN_DISCONNECTED;
        if (i == CipStatus.stateCode("negotiating")) {
            vpnServiceState = SafeMoveVpnService.VpnState.VPN_CONNECTING;
        } else if (i == CipStatus.stateCode("tunnels")) {
            vpnServiceState = SafeMoveVpnService.VpnState.VPN_CONNECTED;
        } else if (i == CipStatus.stateCode("stopping")) {
            vpnServiceState = SafeMoveVpnService.VpnState.VPN_DISCONNECTING;
        }
        return vpnServiceState;
    }

    /**
     * Only lines containing '=' reach the parser; all other lines are dropped.
     */
    private void parseResponse(String response) {
        String[] parts = response.split("\n");
        for (String part : parts) {
            if (part.contains("=")) {
                status.parseLine(part);
            }
        }
    }

    /**
     * User 0 gives port 4200 and user 10 gives port 4210. Connect errors are logged, not thrown.
     * When mReader is null, the finally block closes the output stream and socket and leaves s
     * null, so the next connector tick tries again.
     */
    private void openSocket() throws IOException {
        try {
            int compartA = SafeMoveUtils.getAndroidUserId();
            int port = compartA + 4200;
            s = new Socket("127.0.0.1", port);
            s.setKeepAlive(true);
            s.setTcpNoDelay(true);
            mOut = s.getOutputStream();
            mIn = s.getInputStream();
            mReader = new InputStreamReader(mIn);

        } catch (Exception ex) {
            Log.w("SafeMove", "Exception at CipCmd.init(): " + ex.getMessage());
        } finally {
            if (mReader == null) {
                if (mOut != null) {
                    mOut.close();
                }
                if (s != null) {
                    s.close();
                    s = null;
                }
            }
        }
    }

    /**
     * Check connection status every 500 ms and reconnect if connection lost.
     */
    private Runnable mConnector = new Runnable() {
        // readResponses blocks until the stream ends, so the 500 ms repost runs only after a
        // session ends or a connect fails. After a session ends it reposts regardless of running;
        // the loop stops only when a connect fails while running is false.
        @Override
        public void run() {
            connectIfNeeded();
            if (status.connected) {
                statusHandler.removeCallbacks(mRunnable);
                statusHandler.postDelayed(mRunnable, 100); // trigger command queue write
                readResponses();
            } else if (!running) {
                return;
            }
            commandHandler.removeCallbacks(mConnector);
            commandHandler.postDelayed(mConnector, 500);
        }
    };

    /**
     * Write command to cip command socket, if any.
     */
    private Runnable mRunnable = new Runnable() {
        // Writes one newline-terminated command per run and reposts itself 100 ms later while
        // commands remain, so 3 queued commands go out at about 0, 100 and 200 ms. take cannot
        // block here because the queue was just checked to be non-empty.
        @Override
        public void run() {

            if (mOut != null && status != null && status.connected && commands != null) {
                if (!commands.isEmpty()) {
                    try {
                        String command = commands.take();
                        mOut.write(command.getBytes());
                        mOut.write("\n".getBytes());
                    } catch (Exception e) {
                        Log.e("SafeMove", "" + e);
                    }
                    if (!commands.isEmpty()) {
                        statusHandler.postDelayed(mRunnable, 100);
                    }
                }
            }
        }
    };

    /**
     * Rate limit of status updates to ui is 1s max.
     */
    private void scheduleStatusBroadcast() {
        // Calls less than 1 s apart push the broadcast back, so only one broadcast goes out,
        // carrying the status as it is when that broadcast runs.
        statusHandler.removeCallbacks(mBroadcastStatus);
        statusHandler.postDelayed(mBroadcastStatus, 1000);
    }

    /**
     * Send latest status to ui bound components, ensure there is never more
     * than one scheduled.
     */
    private Runnable mBroadcastStatus = new Runnable() {
        @Override
        public void run() {
            Intent statusIntent = new Intent("net.fenrirel.cip.ACTION_VPN_STATUS");
            // These getters also update CipStatus's cached copies and may set changed; a missing
            // key gives "0".
            statusIntent.putExtra("EXTRA_IKE_COUNT", Integer.parseInt(status.getIkeSas()));
            statusIntent.putExtra("EXTRA_IPSEC_COUNT", Integer.parseInt(status.getIpsecSas()));
            statusIntent.putExtra("EXTRA_FLOWS", Integer.parseInt(status.getFlows()));
            statusIntent.putExtra("EXTRA_MBPS", Double.parseDouble(status.getMbps()));
            statusIntent.putExtra("EXTRA_STATUS_TEXT", status.getState());
            statusIntent.putExtra("EXTRA_VPN_STATE", status.getStateCode());
            // The raw code goes in EXTRA_VPN_STATE, which VpnNotifier reads; the enum goes as a
            // Serializable extra.
            statusIntent.putExtra("EXTRA_VPN_SERVICE_STATE", toServiceState(status.getStateCode()));
            statusIntent.putExtra("EXTRA_VPN_RUNNING", running);
            // Sends the string resource id, not the text.
            statusIntent.putExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ikev2);

            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
        }
    };

    /**
     * Acts only when no socket is open. After a successful open it sends the "subscribe status"
     * line, marks the status connected and schedules a broadcast.
     */
    protected void connectIfNeeded() {
        if (s == null) {
            try {
                openSocket();
                if (mOut != null) {
                    // Start subscription
                    mOut.write("subscribe status".getBytes());
                    mOut.write("\n".getBytes());
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "CipCmd init OK");
                    }

                    status.connected = true;
                    scheduleStatusBroadcast();
                } else if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "CipCmd init fail: mOut null");
                }
            } catch (IOException e) {
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "CipCmd init fail: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Commands are dropped while not connected. With 10 already queued, the oldest is removed
     * before the new one is added. Because the command thread runs one task at a time, the
     * mConnector posted here runs only after any blocked readResponses returns.
     */
    public void sendCommand(String cmd) {
        if (commands == null) {
            commands = new ArrayBlockingQueue<String>(10);
        }

        if (status != null && status.connected) {
            if (commands.size() >= 10) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "CipCmd command queue full, removing oldest");
                }
                commands.remove();
            }
            commands.add(cmd);

            // Start monitoring connection
            commandHandler.removeCallbacks(mConnector);
            commandHandler.post(mConnector);

            statusHandler.removeCallbacks(mRunnable);
            statusHandler.postDelayed(mRunnable, 100);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The first connect attempt comes 1 s after start.
     */
    public void onCipStarted() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "CipCmd cipStarted");
        }
        running = true;
        commandHandler.removeCallbacks(mConnector);
        commandHandler.postDelayed(mConnector, 1000);
        scheduleStatusBroadcast();
    }

    /**
     * Clears all parsed values; onCipStopping keeps them and only clears the stopping flag.
     * Neither call ends a read already blocked in readResponses.
     */
    public void onCipStopped() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "CipCmd cipStopped");
        }
        running = false;
        status.connected = false;
        status.reset();
        commandHandler.removeCallbacks(mConnector);
        scheduleStatusBroadcast();
    }

    public void onCipStopping() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "CipCmd cipStopping");
        }
        running = false;
        status.connected = false;
        status.clearStopping();
        commandHandler.removeCallbacks(mConnector);
        scheduleStatusBroadcast();
    }

    protected void readResponses() {

        if (s == null) {
            return;
        }
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "CipCmd process start ");
        }

        BufferedReader in = new BufferedReader(mReader);

        String response;
        long counter = 0;

        try {
            while ((response = in.readLine()) != null) {
                // Parse reply
                parseResponse(response);

                // Need some time for the first input
                counter++;
                if (status.changed && counter > 6) {
                    scheduleStatusBroadcast();
                    status.changed = false;
                }
            }
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "CipCmd CIP closed connection");
            }
        } catch (IOException e) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "CipCmd CIP readLine exception: " + e.getLocalizedMessage());
            }
        } finally {
            // Whatever ended the loop, the status is marked disconnected and emptied, and s
            // becomes null so the next connector tick reconnects. The broadcast then shows the
            // reset state.
            status.connected = false;
            status.reset();
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "CipCmd process():" + e.getLocalizedMessage());

                    }
                }
                s = null;
            }
            scheduleStatusBroadcast();
        }
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "CipCmd process end");
        }
    }

    public void refreshStatus() {
        scheduleStatusBroadcast();
    }
}
