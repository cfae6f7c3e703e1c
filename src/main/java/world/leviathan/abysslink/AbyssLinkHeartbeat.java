/*
 * Per-session heartbeat tracker. sent records the outstanding probe id and its nanosecond send
 * time. receive accepts only the matching reply and derives the round-trip time from it.
 */
package world.leviathan.abysslink;

final class AbyssLinkHeartbeat {
    long requestId;
    long sentAtNanos;
    /**
     * -1 means no round trip has been measured yet.
     */
    long rttNanos = -1;
    long lastHeartbeatMs;
    boolean pending;

    void sent(long id, long now) {
        requestId = id;
        sentAtNanos = now;
        pending = true;
    }

    boolean receive(long id, long now) {
        if (!pending || id != requestId) {
            return false;
        }
        pending = false;
        rttNanos = Math.max(0, now - sentAtNanos);
        lastHeartbeatMs = System.currentTimeMillis();
        return true;
    }
}
