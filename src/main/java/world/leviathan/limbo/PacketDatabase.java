package world.leviathan.limbo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The bundled protocol-packet database: pre-recorded packets grouped by group id and protocol
 * version.
 *
 * <p>Binary layout:
 *
 * <pre>
 *   int   group_count
 *   per group: int group_id, short version_count, per version: int version_id,
 *     byte packet_count, per packet: short packet_id, int payload_len, payload[payload_len]
 * </pre>
 *
 * Each payload's tag must equal the VarInt packet id leading the payload. The bundled blob is
 * checked against a pinned SHA-256 digest when loaded.
 */
public final class PacketDatabase {

    /** Classpath location of the bundled blob. */
    public static final String RESOURCE = "/world/leviathan/limbo/database.dat";

    /** SHA-256 of the blob as shipped. */
    public static final String EXPECTED_SHA256 =
            "a3a4a3900e2fc30e6f62ce85df9fb580b7f92e2f8e0061404e9f627cfd90b36d";

    // Sanity caps to reject a corrupt stream early instead of attempting a huge allocation.
    private static final int MAX_GROUPS = 64;
    /**
     * Counts from the stream are checked against these caps before any allocation sized by them.
     */
    private static final int MAX_PROTOCOLS = 4096;
    /**
     * A signed byte tops out at 127, so this cap of 255 is never the one that trips.
     */
    private static final int MAX_PAYLOADS = 255;
    private static final int MAX_PAYLOAD_BYTES = 16 * 1024 * 1024;

    /** group_id -> (protocol -> ordered payload packets), each starting with a packet id. */
    private final Map<Integer, Map<Integer, byte[][]>> groups;

    private final int payloadCount;
    private final String sha256;

    private PacketDatabase(final Map<Integer, Map<Integer, byte[][]>> groups,
                           final int payloadCount, final String sha256) {
        this.groups = groups;
        this.payloadCount = payloadCount;
        this.sha256 = sha256;
    }

    /**
     * Double-checked lazy init: volatile so a published instance is fully built for every thread.
     */
    private static volatile PacketDatabase bundled;

    /** The blob shipped on the classpath, decoded once and SHA-256 verified. */
    public static PacketDatabase bundled() {
        PacketDatabase db = bundled;
        if (db == null) {
            synchronized (PacketDatabase.class) {
                db = bundled;
                if (db == null) {
                    try (InputStream in = PacketDatabase.class.getResourceAsStream(RESOURCE)) {
                        if (in == null) {
                            throw new IllegalStateException("Missing resource " + RESOURCE);
                        }
                        final byte[] data = in.readAllBytes();
                        // The digest is worked out during parse, so structural errors show up
                        // before a digest mismatch.
                        db = parse(data);
                        if (!EXPECTED_SHA256.equals(db.sha256)) {
                            throw new IllegalStateException(
                                    "Bundled database digest mismatch: " + db.sha256);
                        }
                        // Published only after the digest check, so a bad blob is retried and
                        // rejected on every call instead of cached.
                        bundled = db;
                    } catch (final IOException e) {
                        throw new IllegalStateException("Cannot read " + RESOURCE, e);
                    }
                }
            }
        }
        return db;
    }

    /** Decode a database blob. */
    public static PacketDatabase parse(final byte[] data) throws IOException {
        // Hashes the raw input bytes, covering trailing data even when the parse rejects it.
        final String digest = sha256(data);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        final int groupCount = in.readInt();
        if (groupCount < 0 || groupCount > MAX_GROUPS) {
            throw new IOException("Implausible group count " + groupCount);
        }

        final Map<Integer, Map<Integer, byte[][]>> groups = new HashMap<>();
        int total = 0;

        for (int g = 0; g < groupCount; g++) {
            final int groupId = in.readInt();
            if (groups.containsKey(groupId)) {
                throw new IOException("Duplicate group id " + groupId);
            }

            // Read signed, so a count above 32767 turns negative and is rejected.
            final int protocolCount = in.readShort();   // signed short
            if (protocolCount < 0 || protocolCount > MAX_PROTOCOLS) {
                throw new IOException("Implausible protocol count " + protocolCount
                        + " in group " + groupId);
            }
            final Map<Integer, byte[][]> protocols = new HashMap<>();

            for (int p = 0; p < protocolCount; p++) {
                final int protocolId = in.readInt();
                if (protocols.containsKey(protocolId)) {
                    throw new IOException("Duplicate protocol " + protocolId + " in group " + groupId);
                }

                // Read signed, so a count above 127 turns negative and is rejected.
                final int payloadCount = in.readByte();   // signed byte
                if (payloadCount < 0 || payloadCount > MAX_PAYLOADS) {
                    throw new IOException("Implausible payload count " + payloadCount
                            + " at group " + groupId + ", protocol " + protocolId);
                }

                final byte[][] payloads = new byte[payloadCount][];
                for (int i = 0; i < payloadCount; i++) {
                    final int tag = in.readShort();              // short packet id tag
                    final int length = in.readInt();
                    // The check against the bytes left stops a forged length from allocating
                    // before the stream runs dry.
                    if (length <= 0 || length > MAX_PAYLOAD_BYTES || length > in.available()) {
                        throw new IOException("Bad payload length " + length + " at group "
                                + groupId + ", protocol " + protocolId);
                    }
                    final byte[] payload = new byte[length];
                    in.readFully(payload);

                    // Cross-check: the tag must equal the VarInt packet id leading the payload.
                    final int packetId = readVarInt(payload);
                    if (packetId != tag) {
                        throw new IOException("Tag " + tag + " != packet id " + packetId
                                + " at group " + groupId + ", protocol " + protocolId);
                    }
                    payloads[i] = payload;
                    total++;
                }
                protocols.put(protocolId, payloads);
            }
            // The maps are wrapped read-only, but the payload arrays inside stay shared and
            // mutable.
            groups.put(groupId, Collections.unmodifiableMap(protocols));
        }

        // Rejects leftover bytes, so a blob with anything appended fails.
        if (in.available() != 0) {
            throw new IOException("Trailing bytes: " + in.available());
        }
        return new PacketDatabase(Collections.unmodifiableMap(groups), total, digest);
    }

    /** Parse a VarInt packet id from the start of a payload (for the tag cross-check only). */
    private static int readVarInt(final byte[] payload) throws IOException {
        int value = 0;
        int shift = 0;
        // At most five bytes, the longest a 32-bit VarInt can take.
        for (int i = 0; i < payload.length && i < 5; i++) {
            final int b = payload[i] & 0xFF;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
        throw new IOException("Truncated packet id in payload");
    }

    /**
     * The ordered payload packets for one {@code (group, protocol)} cell, or an empty array when
     * absent. Returns the stored array itself, not a copy.
     */
    public byte[][] payloads(final int group, final int protocol) {
        final Map<Integer, byte[][]> protocols = groups.get(group);
        if (protocols == null) {
            // One shared empty array; returning it is harmless because a zero-length array can't
            // be changed.
            return EMPTY;
        }
        final byte[][] payloads = protocols.get(protocol);
        return payloads == null ? EMPTY : payloads;
    }

    private static final byte[][] EMPTY = new byte[0][];

    /** True when the exact {@code (group, protocol)} cell is present (no nearest fallback). */
    public boolean has(final int group, final int protocol) {
        final Map<Integer, byte[][]> protocols = groups.get(group);
        return protocols != null && protocols.containsKey(protocol);
    }

    /**
     * True only when <em>every</em> named group carries payloads at this protocol.
     */
    public boolean covers(final int protocol, final int... requiredGroups) {
        for (final int group : requiredGroups) {
            // An empty array counts as absent, just like a missing cell.
            if (payloads(group, protocol).length == 0) {
                return false;
            }
        }
        return true;
    }

    public int payloadCount() {
        return payloadCount;
    }

    public String sha256() {
        return sha256;
    }

    public Set<Integer> groupIds() {
        return groups.keySet();
    }

    public Set<Integer> protocolIds(final int group) {
        final Map<Integer, byte[][]> protocols = groups.get(group);
        return protocols == null ? Collections.emptySet() : protocols.keySet();
    }

    /** Lowercase hex SHA-256 of a byte array. */
    public static String sha256(final byte[] data) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            final StringBuilder out = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                // Two lowercase hex characters per byte, giving 64 characters in all.
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);   // SHA-256 is mandatory on every JDK
        }
    }

    /**
     * The payload packets of {@code group} and {@code protocol} concatenated in stored order.
     */
    public ByteArrayOutputStream concat(final int group, final int protocol) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (final byte[] payload : payloads(group, protocol)) {
            out.write(payload);
        }

        return out;
    }

    @Override
    public String toString() {
        return "PacketDatabase{groups=" + groups.keySet().size()
                + ", payloads=" + payloadCount + ", sha256=" + sha256.substring(0, 12) + "\u2026}";
    }

    /** Human summary of the protocol coverage. */
    public static String describeCoverage(final PacketDatabase db) {
        // With no protocols at all, the summary prints the raw Integer MAX..MIN sentinels.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (final int group : db.groupIds()) {
            for (final int protocol : db.protocolIds(group)) {
                min = Math.min(min, protocol);
                max = Math.max(max, protocol);
            }
        }
        return "protocols " + min + ".." + max + " across groups " + db.groupIds();
    }
}
