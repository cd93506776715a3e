/*
 * Contract shared by both VPN backends. The STATE_ codes and status texts are common constants,
 * and NgnVpnBackend maps each code to a text.
 */
package net.fenrirel.android.cip.vpn;

public interface VpnBackend {
    /**
     * Codes run 0 to 5; any other value counts as disconnected or default.
     */
    int STATE_DISCONNECTED = 0;
    int STATE_NEGOTIATING = 1;
    int STATE_CONNECTED = 2;
    int STATE_ERROR = 3;
    int STATE_CONNECTION_ERROR = 4;
    int STATE_STOPPING = 5;

    String DEFAULT_STATUS = "default";
    String NEGOTIATING_STATUS = "negotiating";
    String TUNNELS_STATUS = "tunnels";
    String ERROR_STATUS = "error";
    String CONNECTION_ERROR_STATUS = "connection error";
    String STOPPING_STATUS = "stopping";

    boolean isNgn();
    boolean policyFound();
    boolean isRunning();
    void interfaceChange(String v);
    void idleModeChange(boolean v);
    void airPlaneModeChange(boolean v);
    void sendStatus();
    void start();
    void stop();
}
