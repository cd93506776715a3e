package go;

/**
 * Stand-in for go.Seq, the gomobile runtime class (golang.org/x/mobile bind/java), not that class.
 * It has only what evteria.Evteria and evteria.ModeMsg call. Like the real one it loads libgojni,
 * here the stand-in stubs/gojni/gojni.c; there is no Go side, so no reference is counted.
 */
public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    // touch is called to initialize the runtime; the stand-in has nothing to initialize
    public static void touch() {}

    /** An object whose counterpart lives on the Go side, named by a refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Keeps proxy alive while Go holds refnum; without a Go side nothing holds it. */
    public static void trackGoRef(int refnum, Proxy proxy) {}

    /** Adds a Go-side reference to refnum; without a Go side there is none to add. */
    public static void incGoRef(int refnum, Proxy proxy) {}
}
