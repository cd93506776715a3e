package androidngn;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Stand-in for the gomobile-bound Go package androidngn (the NGN engine), not that engine: it
 * connects to no server and carries no traffic. open() takes the tun descriptor, reports the
 * status texts NgnVpnBackend reads ("version [..]", "Connecting", "Connected", "Stopping",
 * "Stopped", "error: ..."), and blocks until stop().
 */
public abstract class Androidngn {
    private static final Object lock = new Object();
    private static NgnObserver observer = null;
    private static boolean stopRequested = false;

    private Androidngn() {}

    public static void registerCallback(NgnObserver o) {
        observer = o;
    }

    private static void status(String s) {
        if (observer != null)
            observer.status(s);
    }

    /**
     * Owns the tun descriptor fd from here on and closes it when stopped. dir is the app's files
     * directory, which the stand-in does not read. Returns when the tunnel ends: after stop(), or
     * at once on an error.
     */
    public static void open(long fd, String dir) {
        status("version [stand-in]");
        status("Connecting");
        if (fd < 0) {
            status("error: error: no tun descriptor");
        } else {
            ParcelFileDescriptor tun = ParcelFileDescriptor.adoptFd((int) fd);
            status("Connected");
            synchronized (lock) {
                while (!stopRequested) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            status("Stopping");
            try {
                tun.close();
            } catch (IOException e) {
                status("error: error: " + e.getMessage());
            }
            status("Stopped");
        }
        synchronized (lock) {
            stopRequested = false;
        }
    }

    /** Ends the tunnel that open() holds; a stop before open() ends the next open(). */
    public static void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }
}
