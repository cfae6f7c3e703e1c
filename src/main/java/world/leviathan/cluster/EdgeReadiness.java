package world.leviathan.cluster;

/**
 * Hysteresis state used only by liveness/readiness probes.
 */
public final class EdgeReadiness implements AutoCloseable {
    /**
     * Point-in-time probe state.
     *
     * @param live            whether live
     * @param configured      whether configured
     * @param draining        whether draining
     * @param originReachable whether origin reachable
     * @param ready           whether ready
     * @param reason          the reason
     */
    public record Snapshot(boolean live, boolean configured, boolean draining, boolean originReachable, boolean ready, String reason) {}
    private boolean live=true, configured, draining, reachable; private int successes, failures;
    public synchronized void setConfigured(boolean value) { configured = value; }
    public synchronized void setDraining(boolean value) { draining = value; }
    public synchronized void recordProbe(boolean ok) {
        // After close, probe results are ignored so the state stays stopped.
        if (!live) return;
        // Hysteresis: two consecutive successes mark the origin reachable, three consecutive
        // failures mark it unreachable; counters are capped so they never overflow.
        if (ok) { failures=0; successes=Math.min(2, successes+1); if (successes==2) reachable=true; }
        else { successes=0; failures=Math.min(3, failures+1); if (failures==3) reachable=false; }
    }
    public synchronized Snapshot snapshot() {
        boolean ready = live && configured && !draining && reachable;
        // The reason reports the first failing condition in this fixed priority order.
        String reason = !live ? "stopped" : !configured ? "unconfigured" : draining ? "draining" : !reachable ? "origin_unavailable" : "ready";
        return new Snapshot(live, configured, draining, reachable, ready, reason);
    }
    @Override public synchronized void close() { live=false; configured=false; }
}
