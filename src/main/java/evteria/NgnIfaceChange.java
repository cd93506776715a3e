package evteria;

/**
 * Callback implemented on the Java side and passed to Evteria.registerIfaceCallback.
 */
public interface NgnIfaceChange {
    boolean protectGoFd(long fd);

    String getActiveIP();
}
