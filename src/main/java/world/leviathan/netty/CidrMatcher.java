package world.leviathan.netty;

import io.netty.util.NetUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Matches addresses against IPv4 and IPv6 CIDR ranges; IPv4-mapped IPv6 is treated as IPv4. */
public final class CidrMatcher {
    /**
     * Immutable once built, so contains reads it without any locking.
     */
    private final List<Range> ranges;

    /**
     * network holds 4 or 16 bytes, and bits counts the leading bits that must match; host bits
     * past the prefix are kept as written and never compared.
     */
    private record Range(byte[] network, int bits) {}

    public CidrMatcher(List<String> cidrs) {
        List<Range> parsed = new ArrayList<>();
        for (String cidr : cidrs) {
            String[] parts = cidr.split("/", -1);
            if (parts.length != 2) throw new IllegalArgumentException("CIDR prefix required");
            byte[] raw = literal(parts[0]);
            int bits;
            try { bits = Integer.parseInt(parts[1]); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid prefix"); }
            // A mapped network is rewritten as IPv4 so it lines up with normalized addresses; for
            // example, prefix 120 becomes 24 on the last four bytes.
            if (raw.length == 16 && mapped(raw)) {
                if (bits < 96) throw new IllegalArgumentException("Mapped prefix must be >=96");
                raw = Arrays.copyOfRange(raw, 12, 16); bits -= 96;
            }
            // The upper bound works out to 32 for IPv4 and 128 for IPv6.
            if (bits < 0 || bits > raw.length * 8) throw new IllegalArgumentException("Invalid prefix");
            parsed.add(new Range(raw, bits));
        }
        ranges = List.copyOf(parsed);
    }

    public boolean contains(InetAddress address) {
        byte[] raw = normalize(address.getAddress());
        for (Range range : ranges) {
            if (raw.length != range.network.length) continue;
            boolean match = true;
            // Bit i sits in byte i/8, and its mask is 1 shifted left by 7 - i%8; for i=9 that is
            // mask 0x40 in byte 1. A /0 range runs no iterations and so matches every address of
            // its family.
            for (int i = 0; i < range.bits; i++) {
                int mask = 1 << (7 - i % 8);
                if ((raw[i / 8] & mask) != (range.network[i / 8] & mask)) {
                    match = false; break;
                }
            }
            if (match) return true;
        }
        return false;
    }

    public static InetAddress address(String text) {
        try { return InetAddress.getByAddress(normalize(literal(text))); }
        catch (UnknownHostException e) { throw new IllegalArgumentException("Invalid address"); }
    }

    private static byte[] literal(String value) {
        // A % marks an IPv6 scope id, and any value containing one is refused.
        if (value == null || value.contains("%") || !(NetUtil.isValidIpV4Address(value)
                || NetUtil.isValidIpV6Address(value))) throw new IllegalArgumentException("IP literal required");
        return NetUtil.createByteArrayFromIpAddressString(value);
    }

    private static byte[] normalize(byte[] b) { return b.length == 16 && mapped(b) ? Arrays.copyOfRange(b, 12, 16) : b; }

    private static boolean mapped(byte[] b) {
        // The mapped form is ten zero bytes, then 0xFF 0xFF, then the four IPv4 bytes.
        for (int i = 0; i < 10; i++) if (b[i] != 0) return false;
        return b[10] == (byte) 0xFF && b[11] == (byte) 0xFF;
    }
}
