/*
 * Turns a connection's address and username into an admit or deny outcome against an
 * EffectivePolicy, also deciding whether bot checks can be skipped.
 */
package world.leviathan.cluster.policy;

import java.net.InetAddress;
import java.util.Locale;

public record PolicyDecision(boolean allowed, boolean bypassBotChecks, String denialReason) {
    public static PolicyDecision evaluate(InetAddress ip, String username, EffectivePolicy p, boolean localAllowed) {
        String host = ip.getHostAddress();
        String name = username == null ? null : username.toLowerCase(Locale.ROOT);
        // Deny lists are checked first, so an IP or name on both a deny and an allow list is still
        // rejected.
        if (p.deniedIps().contains(host) || name != null && p.deniedNames().contains(name))
            return new PolicyDecision(false, false, "GLOBAL_BLACKLIST");
        boolean bypass = localAllowed || p.allowedIps().contains(host) || name != null && p.allowedNames().contains(name);
        return new PolicyDecision(true, bypass, null);
    }
}
