package world.leviathan.limbo;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Per-version packet ids and encoders for the Limbo preflight.
 *
 * <p>Encoding rules:
 * <ul>
 *   <li>Clientbound player position-look: before protocol 16 the y carries the eye height and the
 *       on-ground flag is sent; from 107 a teleport id is appended; 755..761 append a dismount
 *       flag, sent as {@code false}; from 768 the layout is teleport id, position, velocity,
 *       rotation and an int flags field.</li>
 *   <li>Keep-alive id is a long from protocol 340, a VarInt from 47, and a plain int before that.</li>
 * </ul>
 */
public final class LimboProtocol {
    /** Newest protocol the id tables cover. */
    public static final int MAX_PROTOCOL = 777;

    /**
     * Static tables and encoders only; this class is never instantiated.
     */
    private LimboProtocol() {
    }

    /** Lower ends by protocol number; floor lookup. */
    private static final NavigableMap<Integer, Integer> PPL_C = table(
            4, 8,  107, 46,  338, 47,  393, 50,  477, 53,  573, 54,
            735, 53,  751, 52,  755, 56,  759, 54,  760, 57,  761, 56,
            762, 60,  764, 62,  766, 64,  768, 66,  770, 65,  773, 70,
            775, 72,  777, 73);

    /**
     * Every table starts at 4, so protocols below 4 find no floor entry; id() rejects them earlier
     * anyway.
     */
    private static final NavigableMap<Integer, Integer> KEEPALIVE_C = table(
            4, 0,  107, 31,  393, 33,  477, 32,  573, 33,  735, 32,
            751, 31,  755, 33,  759, 30,  760, 32,  761, 31,  762, 35,
            764, 36,  766, 38,  768, 39,  770, 38,  773, 43,  775, 44,
            777, 45);

    /**
     * Serverbound ids are only looked up here, so they are for matching incoming packets.
     */
    private static final NavigableMap<Integer, Integer> KEEPALIVE_S = table(
            4, 0,  107, 11,  335, 12,  338, 11,  393, 14,  477, 15,
            735, 16,  755, 15,  759, 17,  760, 18,  761, 17,  762, 18,
            764, 20,  765, 21,  766, 24,  768, 26,  771, 27,  775, 28);

    /**
     * An id can move back down at a later boundary, such as 17 at 477 and again at 755, so the
     * entries are not monotonic.
     */
    private static final NavigableMap<Integer, Integer> POSITION_S = table(
            4, 4,  107, 12,  335, 14,  338, 13,  393, 16,  477, 17,
            735, 18,  755, 17,  759, 19,  760, 20,  761, 19,  762, 20,
            764, 22,  765, 23,  766, 26,  768, 28,  771, 29,  775, 30);

    private static final NavigableMap<Integer, Integer> POSITION_LOOK_S = table(
            4, 6,  107, 13,  335, 15,  338, 14,  393, 17,  477, 18,
            735, 19,  755, 18,  759, 20,  760, 21,  761, 20,  762, 21,
            764, 23,  765, 24,  766, 27,  768, 29,  771, 30,  775, 31);

    private static final NavigableMap<Integer, Integer> LOOK_S = table(
            4, 5,  107, 14,  335, 16,  338, 15,  393, 18,  477, 19,
            735, 20,  755, 19,  759, 21,  760, 22,  761, 21,  762, 22,
            764, 24,  765, 25,  766, 28,  768, 30,  771, 31,  775, 32);

    /** Serverbound teleport-confirm id, the same from protocol 107 (when it appeared) to 777. */
    private static final int TELEPORT_ACK = 0;

    /**
     * Expects an even number of arguments; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static NavigableMap<Integer, Integer> table(final int... pairs) {
        final TreeMap<Integer, Integer> map = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Floor lookup: the id at the newest boundary at or below {@code protocol}; -1 when unknown. */
    private static int id(final NavigableMap<Integer, Integer> table, final int protocol) {
        // Above MAX_PROTOCOL the floor entry would hand back the id for 777, so newer protocols
        // are refused outright rather than guessed.
        if (protocol < 4 || protocol > MAX_PROTOCOL) {
            return -1;
        }
        final Map.Entry<Integer, Integer> e = table.floorEntry(protocol);
        return e == null ? -1 : e.getValue();
    }

    public static int clientboundPlayerPositionAndLook(final int protocol) {
        return id(PPL_C, protocol);
    }

    public static int clientboundKeepAlive(final int protocol) {
        return id(KEEPALIVE_C, protocol);
    }

    public static int serverboundKeepAlive(final int protocol) {
        return id(KEEPALIVE_S, protocol);
    }

    public static int serverboundPlayerPosition(final int protocol) {
        return id(POSITION_S, protocol);
    }

    public static int serverboundPlayerPositionAndLook(final int protocol) {
        return id(POSITION_LOOK_S, protocol);
    }

    public static int serverboundLook(final int protocol) {
        return id(LOOK_S, protocol);
    }

    /** Teleport-confirm id, or -1 below protocol 107. */
    public static int serverboundTeleportAck(final int protocol) {
        // No table for this id: every protocol from 107 on answers 0.
        if (protocol < 107) {
            return -1;
        }
        return TELEPORT_ACK;
    }

    /** True when the database carries payloads in groups 0 and 1 for this version. */
    public static boolean databaseCovers(final PacketDatabase db, final int protocol) {
        // Groups 0 and 1 must both hold at least one payload; an exact protocol match is required.
        return db.covers(protocol, 0, 1);
    }

    /**
     * The clientbound keep-alive: a long from protocol 340, a VarInt from 47, and a fixed int
     * before that.
     */
    public static byte[] keepAlive(final int protocol, final long id) {
        final int packetId = clientboundKeepAlive(protocol);
        if (packetId < 0) {
            throw new IllegalArgumentException("No keep-alive id for protocol " + protocol);
        }

        // Twelve bytes is enough for a short packet id plus an 8-byte long; the stream grows if
        // needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(12);

        writeVarInt(out, packetId);
        // The check runs newest-first so each protocol falls into exactly one id encoding.
        if (protocol >= 340) {
            // From protocol 340 the id is an 8-byte long.
            for (int shift = 56; shift >= 0; shift -= 8) {
                // Big-endian, most significant byte first.
                out.write((int) (id >> shift) & 0xFF);
            }
        } else if (protocol >= 47) {
            // Narrowed to int; generated ids (at most 1,000,000) fit without loss.
            writeVarInt(out, (int) id);
        } else {
            writeInt(out, (int) id);
        }
        return out.toByteArray();
    }

    /**
     * The clientbound player position-and-look packet, laid out for the given protocol.
     */
    public static byte[] playerPositionAndLook(final int protocol, final double x, final double y,
                                               final double z, final float yaw, final float pitch,
                                               final int teleportId, final boolean onGround) {
        final int packetId = clientboundPlayerPositionAndLook(protocol);
        if (packetId < 0) {
            throw new IllegalArgumentException("No player-position id for protocol " + protocol);
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream(64);

        writeVarInt(out, packetId);
        // From 768 the whole layout changes, so the older branch's on-ground and teleport-id steps
        // must not run.
        if (protocol >= 768) {
            // Teleport id first, then position, zero velocity, rotation and a flags field.
            writeVarInt(out, teleportId);
            writeDouble(out, x);
            writeDouble(out, y);
            writeDouble(out, z);
            // Velocity x, y and z, sent as zero.
            writeDouble(out, 0);
            writeDouble(out, 0);
            writeDouble(out, 0);
            writeFloat(out, yaw);
            writeFloat(out, pitch);
            writeInt(out, 0); // flags: every value arrives absolute (0 = all bits clear)
        } else {
            writeDouble(out, x);
            // Before protocol 16 the y sent includes the eye height above the feet.
            writeDouble(out, protocol < 16 ? y + 1.62 : y);
            writeDouble(out, z);
            writeFloat(out, yaw);
            writeFloat(out, pitch);
            if (protocol < 16) {
                out.write(onGround ? 1 : 0);
            } else {
                // From 16 this byte is a relative-flags field; 0 makes every coordinate absolute.
                out.write(0);
            }
            if (protocol >= 107) {
                // The client has to confirm this id, which the verifier checks against the
                // geometry.
                writeVarInt(out, teleportId);
            }
            // Applies to 755..761 only.
            if (protocol >= 755 && protocol < 762) {
                out.write(0); // dismount-vehicle flag, always false.
            }
        }
        return out.toByteArray();
    }

    /** Minecraft VarInt: little-endian base-128 groups, high bit as continuation. */
    public static void writeVarInt(final ByteArrayOutputStream out, int value) {
        // The mask test with an unsigned shift also ends for negative values, which take five
        // bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static void writeInt(final ByteArrayOutputStream out, final int value) {
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeDouble(final ByteArrayOutputStream out, final double value) {
        final long bits = Double.doubleToLongBits(value);

        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (bits >> shift) & 0xFF);
        }
    }

    private static void writeFloat(final ByteArrayOutputStream out, final float value) {
        writeInt(out, Float.floatToIntBits(value));
    }

    /** Human summary of what these tables cover. */
    public static String describe() {
        return "ppl clientbound " + PPL_C.firstKey() + ".." + PPL_C.lastKey()
                + ", keepalive clientbound " + KEEPALIVE_C.firstKey() + ".." + KEEPALIVE_C.lastKey()
                + ", position serverbound " + POSITION_S.firstKey() + ".." + POSITION_S.lastKey();
    }
}
