package world.leviathan.netty;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.Objects;

/**
 * Ingress identity of a connection: the socket peer, the player address and
 * whether the player address was forwarded. Both addresses must be resolved
 * socket literals.
 */
public record ConnectionIdentity(InetSocketAddress peer, InetSocketAddress player, boolean forwarded) {
    public static final AttributeKey<ConnectionIdentity> ATTRIBUTE = AttributeKey.valueOf("leviathan:identity");
    /** Connection start time in nanoseconds. */
    public static final AttributeKey<Long> START_NANOS = AttributeKey.valueOf("leviathan:connected-nanos");

    public ConnectionIdentity {
        Objects.requireNonNull(peer); Objects.requireNonNull(player);
        // Unresolved addresses are rejected so getAddress() on either side gives a real address.
        if (peer.isUnresolved() || player.isUnresolved()) throw new IllegalArgumentException("Resolved literals required");
    }

    /** @throws IllegalStateException when the channel carries no identity. */
    public static ConnectionIdentity require(Channel channel) {
        ConnectionIdentity value = channel.attr(ATTRIBUTE).get();
        if (value == null) throw new IllegalStateException("Missing ingress identity");
        return value;
    }
}
