/*
 * Monitor contract: simulate airplane or idle mode changes, and stop.
 */
package evteria;

public interface IfaceMon {
    void testAirPlaneModeChange(boolean airplaneMode);

    void testIdleModeChange(boolean idle);

    void stop();
}
