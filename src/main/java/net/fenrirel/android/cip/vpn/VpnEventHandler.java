package net.fenrirel.android.cip.vpn;

/**
 * What a VPN engine asks of the VPN service: a tunnel builder with its routes, DNS servers and
 * address, the tunnel itself, protected sockets, the active interface and a short wake lock.
 */
interface VpnEventHandler {

    void addDnsServer(String server);

    void addRoute(String address, int prefixLength);

    boolean protectSocket(int socket);

    String[] getActiveInterfaceInfo();

    void createBuilder();

    void addAddress(String address, int prefixLength);

    int establish(String address, int mtu);

    void getWakeLock();
}
