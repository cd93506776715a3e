package go;

/**
 * Stand-in for go.Seq, the gomobile runtime class (golang.org/x/mobile bind/java), not that class.
 * It has only what evteria.Evteria and evteria.ModeMsg call. There is no Go side here, so no
 * library is loaded and no reference is counted.
 */
public class Seq {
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
