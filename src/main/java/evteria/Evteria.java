/*
 * Passes network-interface, airplane-mode and idle-mode changes to native Go code and registers a
 * Java NgnIfaceChange callback with it. The static block runs Seq.touch before _init so the Seq
 * runtime is ready before native setup. Other classes call touch to make that block run first. The
 * nested proxies hold a refnum for a Go-side object, and their interface methods go straight to
 * native code.
 */
package evteria;

import go.Seq;

public abstract class Evteria {
    static {
        Seq.touch();
        _init();
    }

    private Evteria() {} // uninstantiable

    // touch is called to initialize this package
    public static void touch() {}

    private static native void _init();

    public static native void interfaceChange(String time);

    public static native void airPlaneModeChange(boolean airplaneMode);

    public static native void idleModeChange(boolean idle);

    public static native void registerIfaceCallback(NgnIfaceChange c);

    private static final class proxyNgnIfaceChange implements Seq.Proxy, NgnIfaceChange {
        private final int refnum;

        proxyNgnIfaceChange(int refnum) {
            this.refnum = refnum;
            // Registers this proxy with Seq under its refnum so the Go object it stands for stays
            // tracked while the proxy lives.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            // Adds one Go reference before the refnum is handed back to native code.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override
        public native String getActiveIP();

        @Override
        public native boolean protectGoFd(long gofd);
    }

    private static final class proxyIfaceMon implements Seq.Proxy, IfaceMon {
        private final int refnum;

        proxyIfaceMon(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override
        public native void testAirPlaneModeChange(boolean airplaneMode);

        @Override
        public native void testIdleModeChange(boolean idle);

        @Override
        public native void stop();
    }
}
