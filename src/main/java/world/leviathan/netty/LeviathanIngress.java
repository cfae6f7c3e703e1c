/*
 * Static helpers that read the booted Leviathan instance to install the ingress and traffic
 * handlers on a new channel and to check the proxy-protocol setting.
 */
package world.leviathan.netty;

import io.netty.channel.Channel;

import world.leviathan.Leviathan;
import world.leviathan.traffic.TrafficMeter;

public final class LeviathanIngress {
    private LeviathanIngress() {}

    /**
     * False when Leviathan has not booted as well as in other ingress modes.
     */
    public static boolean forwarded() {
        Leviathan core = Leviathan.get();
        return core != null && core.config().ingress.mode() == IngressConfig.Mode.PROXY_PROTOCOL;
    }

    public static void install(Channel channel) {
        Leviathan core = Leviathan.get();
        if (core == null) throw new IllegalStateException("Leviathan must boot before listeners");
        // Both handlers go in with addFirst, so the traffic meter added second sits in front of
        // the ingress handler and sees the bytes first.
        channel.pipeline().addFirst(LeviathanIngressHandler.NAME, new LeviathanIngressHandler(
                core.config().ingress,
                core.pendingIngress(),
                core.gate()
        ));
        channel.pipeline().addFirst("leviathan-traffic", new TrafficMeter());
    }

    /**
     * Fails at startup when the server's own proxy-protocol support is on but ingress is not in
     * PROXY_PROTOCOL mode.
     */
    public static void validateProxyProtocol(boolean nativeEnabled) {
        Leviathan core = Leviathan.get();
        if (core == null) throw new IllegalStateException("Leviathan not initialized");
        if (nativeEnabled && core.config().ingress.mode() != IngressConfig.Mode.PROXY_PROTOCOL) {
            throw new IllegalStateException("Upstream proxy protocol requires ingress.mode=proxy-protocol");
        }
    }
}
