package net.fenrirel.android.cip.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's VPN tunnel: Robolectric runs VpnService.Builder's address, route and
 * DNS calls into Android-only libcore methods (InetAddress.parseNumericAddress) and has no
 * establish(), and VpnService.protect(int) is native. The tunnel's settings are kept as the app
 * puts them into the builder, and establish() hands out a real file descriptor (of a temporary
 * file) as the tun device, which the engine then owns and closes. No traffic passes.
 */
@Implements(VpnService.class)
public class VpnServiceStandIn extends ShadowVpnService {
    /** The tunnel's settings, each builder call as text ("address 10.0.0.2/24", "route 0.0.0.0/0", "dns …", "mtu …"). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Descriptors protected from the VPN. */
    public static final List<Integer> protectedFds = Collections.synchronizedList(new ArrayList<Integer>());
    /** Keeps the streams whose descriptors were handed out, so that no finalizer closes them twice. */
    private static final List<FileInputStream> handedOut = new ArrayList<>();

    static void clear() {
        calls.clear();
        protectedFds.clear();
    }

    @Implementation
    protected boolean protect(int fd) {
        protectedFds.add(fd);
        return true;
    }

    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            calls.add("address " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            calls.add("route " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            calls.add("dns " + address);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) {
            calls.add("mtu " + mtu);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            calls.add("establish");
            final int fd = openDescriptor();
            return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                @Override
                public int detachFd() {
                    return fd;
                }
            };
        }
    }

    /** Opens a temporary file and finds the number of its descriptor in /proc/self/fd. */
    private static synchronized int openDescriptor() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        Path path = tun.toPath().toRealPath();
        FileInputStream in = new FileInputStream(tun);
        handedOut.add(in);
        for (File link : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(link.toPath()).equals(path))
                    return Integer.parseInt(link.getName());
            } catch (IOException | UnsupportedOperationException e) {
                // a descriptor closed meanwhile, or not a link
            }
        }
        throw new IOException("no descriptor for " + path);
    }
}
