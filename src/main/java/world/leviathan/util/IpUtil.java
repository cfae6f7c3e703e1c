package world.leviathan.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/** Helpers for extracting the peer address from a socket address. */
public final class IpUtil {
    private IpUtil() {}

    public static InetAddress address(SocketAddress socketAddress) {
        // Anything that is not an InetSocketAddress, or an unresolved one, yields null.
        return socketAddress instanceof InetSocketAddress isa ? isa.getAddress() : null;
    }

    /** Textual host address, or "unknown" when there is none. */
    public static String host(SocketAddress socketAddress) {
        InetAddress addr = address(socketAddress);
        return addr == null ? "unknown" : addr.getHostAddress();
    }

    /** Packs an IPv4 address into an int; returns 0 for anything that is not IPv4. */
    public static int toInt(InetAddress address) {
        // IPv6 also maps to 0, so callers cannot tell it apart from 0.0.0.0.
        if (!(address instanceof Inet4Address)) return 0;
        byte[] b = address.getAddress();
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
                | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static int toInt(SocketAddress socketAddress) {
        InetAddress addr = address(socketAddress);
        return addr == null ? 0 : toInt(addr);
    }

    public static boolean isIpv4(InetAddress address) { return address instanceof Inet4Address; }
}
