/*
 * Counts connections still waiting for their ingress header, capped both in total and per address.
 * Every method is synchronized, so event loops can share one instance.
 */
package world.leviathan.netty;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public final class PendingIngressLimiter {
    private final int maxTotal;
    private final int maxPeer;
    private int total;
    private final Map<InetAddress, Integer> peers = new HashMap<>();

    public PendingIngressLimiter(int maxTotal, int maxPeer) {
        // A per-address limit above the total limit is rejected.
        if (maxTotal < 1 || maxPeer < 1 || maxPeer > maxTotal) {
            throw new IllegalArgumentException("Invalid pending limits");
        }
        this.maxTotal = maxTotal;
        this.maxPeer = maxPeer;
    }

    public synchronized boolean acquire(InetAddress peer) {
        int count = peers.getOrDefault(peer, 0);
        // For example, with maxTotal 100 and maxPeer 2, a third pending connection from one
        // address is refused.
        if (total >= maxTotal || count >= maxPeer) return false;
        total++;
        peers.put(peer, count + 1);
        return true;
    }

    public synchronized void release(InetAddress peer) {
        Integer count = peers.get(peer);
        // A release for an unknown address is ignored, so total does not drop below the held
        // count. Entries reaching zero are removed, so the map holds only addresses with pending
        // connections.
        if (count == null) return;
        total--;
        if (count == 1) peers.remove(peer);
        else peers.put(peer, count - 1);
    }

    public synchronized int size() {
        return total;
    }
}
