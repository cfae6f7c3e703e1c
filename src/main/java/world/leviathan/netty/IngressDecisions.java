package world.leviathan.netty;

import java.net.InetAddress;

/** Admission decisions used by the ingress layer. */
public interface IngressDecisions {
    ConnectionGate.Result checkTransport();
    ConnectionGate.Result checkPlayer(InetAddress address);
}
