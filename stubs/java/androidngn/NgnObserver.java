package androidngn;

/**
 * Stand-in for the gomobile-bound interface androidngn.NgnObserver of the NGN library, not that
 * library: the callback through which the engine reports its status text.
 */
public interface NgnObserver {
    void status(String status);
}
