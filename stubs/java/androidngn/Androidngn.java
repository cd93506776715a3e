package androidngn;

import go.Seq;

/**
 * Stand-in for the gomobile-bound Go package androidngn (the NGN engine), not that engine: it
 * connects to no server and carries no traffic. open() takes the tun descriptor, reports the
 * status texts NgnVpnBackend reads ("version [..]", "Connecting", "Connected", "Stopping",
 * "Stopped", "error: ..."), and blocks until stop(). Like the real binding, its natives are in
 * libgojni (the stand-in stubs/gojni/gojni.c), which go.Seq loads.
 */
public abstract class Androidngn {
    static {
        Seq.touch();
    }

    private static final Object lock = new Object();
    private static NgnObserver observer = null;
    private static boolean stopRequested = false;

    private Androidngn() {}

    public static void registerCallback(NgnObserver o) {
        observer = o;
    }

    /** Closes the descriptor fd; returns 0, or -1 with errno set. */
    private static native int closeFd(long fd);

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
            if (closeFd(fd) != 0) {
                status("error: error: cannot close the tun descriptor");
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
