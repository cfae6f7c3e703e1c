/*
 * Pins the byte layouts LimboProtocol produces at different protocol numbers, its packet-id
 * lookups by protocol range, the bundled PacketDatabase with its parse errors, and how
 * RawLimboCodec replays database packets. The blob helper builds tiny databases in the binary
 * layout the parser reads, so each case controls group, protocol, tag and packet id.
 */
package world.leviathan.limbo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Packet layouts per protocol range, the bundled database and the codec's replay. */
class LimboEncodingTest {
    @Test
    void keepAliveIdWidthFollowsTheProtocol() {
        // The id 256 is encoded in three ways: as four big-endian bytes after id 0 at protocol 5,
        // as a VarInt (0x80 0x02) at protocol 47, and as an eight-byte long after id 0x26 at
        // protocol 767. Protocol 778 is outside the supported range and throws.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, LimboProtocol.keepAlive(5, 256));
        assertArrayEquals(new byte[] {0, (byte) 0x80, 2}, LimboProtocol.keepAlive(47, 256));
        assertArrayEquals(new byte[] {0x26, 0, 0, 0, 0, 0, 0, 1, 0}, LimboProtocol.keepAlive(767, 256));
        assertThrows(IllegalArgumentException.class, () -> LimboProtocol.keepAlive(778, 1));
    }

    @Test
    void positionLookLayoutFollowsTheProtocol() {
        // At protocol 5 the packet is id 8, three doubles, two floats and a flag (1+24+8+1 bytes).
        // The double at offset 9 is y 10 plus 1.62, which gives 11.62.
        ByteBuffer old = ByteBuffer.wrap(LimboProtocol.playerPositionAndLook(5, 1, 10, 3, 0, 0, 9, true));
        assertEquals(8, old.get());
        assertEquals(11.62, old.getDouble(9), 1e-9);
        assertEquals(1 + 24 + 8 + 1, old.capacity());
        assertEquals(1 + 24 + 8 + 1, LimboProtocol.playerPositionAndLook(47, 1, 10, 3, 0, 0, 9, true).length);
        // From protocol 107 the teleport id 9 is appended as the last byte, and at 760 one further
        // byte follows.
        byte[] withId = LimboProtocol.playerPositionAndLook(107, 1, 10, 3, 0, 0, 9, true);
        assertEquals(9, withId[withId.length - 1]);
        byte[] dismount = LimboProtocol.playerPositionAndLook(760, 1, 10, 3, 0, 0, 9, true);
        assertEquals(withId.length + 1, dismount.length);
        // At protocol 768 the id 66 is followed by teleport id 9, then the position doubles; y
        // 10.0 sits at offset 10 with no 1.62 added. The size is 2 bytes, six doubles, two floats
        // and four more bytes.
        ByteBuffer modern = ByteBuffer.wrap(LimboProtocol.playerPositionAndLook(768, 1, 10, 3, 0, 0, 9, true));
        assertEquals(66, modern.get());
        assertEquals(9, modern.get());
        assertEquals(10.0, modern.getDouble(10), 1e-9);
        assertEquals(2 + 48 + 8 + 4, modern.capacity());
    }

    @Test
    void serverboundIdsAreLookedUpByProtocolRange() {
        // A result of -1 means no id: protocol 47 has no teleport ack, and protocols 3 and 778
        // fall outside every range.
        assertEquals(4, LimboProtocol.serverboundPlayerPosition(47));
        assertEquals(0x1A, LimboProtocol.serverboundPlayerPosition(767));
        assertEquals(0x18, LimboProtocol.serverboundKeepAlive(767));
        assertEquals(-1, LimboProtocol.serverboundTeleportAck(47));
        assertEquals(0, LimboProtocol.serverboundTeleportAck(107));
        assertEquals(0, LimboProtocol.serverboundTeleportAck(777));
        assertEquals(-1, LimboProtocol.serverboundPlayerPosition(3));
        assertEquals(-1, LimboProtocol.serverboundPlayerPosition(778));
    }

    @Test
    void bundledDatabaseParsesAndCoversItsProtocols() throws IOException {
        // The bundled resource must match its expected hash and cover the listed protocols but not
        // 340; tag 5 at 767 has two payloads, and tag 8 at 765 has none.
        PacketDatabase db = PacketDatabase.bundled();
        assertEquals(PacketDatabase.EXPECTED_SHA256, db.sha256());
        for (int protocol : new int[] {47, 765, 767, 768, 769}) assertTrue(LimboProtocol.databaseCovers(db, protocol));
        assertFalse(LimboProtocol.databaseCovers(db, 340));
        assertEquals(2, db.payloads(5, 767).length);
        assertEquals(0, db.payloads(8, 765).length);
        // Rejected blobs: a cell with tag 5 but packet id 7, two cells with group 1 and tag 5 at
        // protocols 1 and 2, an otherwise single cell followed by one stray byte, and a count of
        // one followed by a truncated cell.
        assertThrows(IOException.class, () -> PacketDatabase.parse(blob(new int[] {1, 1, 5, 7})));
        assertThrows(IOException.class, () -> PacketDatabase.parse(blob(new int[] {1, 1, 5, 5}, new int[] {1, 2, 5, 5})));
        byte[] trailing = blob(new int[] {1, 1, 5, 5});
        assertThrows(IOException.class, () -> PacketDatabase.parse(java.util.Arrays.copyOf(trailing, trailing.length + 1)));
        assertThrows(IOException.class, () -> PacketDatabase.parse(new byte[] {0, 0, 0, 1, 0, 0}));
    }

    @Test
    void protocol769ReplaysThe768SetupFlow() throws IOException {
        // Group 1 exists only at 768 and group 0 only at 769; spawning at 769 writes the 768
        // cell's packet first, then 769's own.
        PacketDatabase db = PacketDatabase.parse(blob(new int[] {1, 768, 0x2C, 0x2C}, new int[] {0, 769, 0x5B, 0x5B}));
        List<byte[]> written = new ArrayList<>();
        RawLimboCodec codec = new RawLimboCodec(db, 769, new RawLimboCodec.Sink() {
            @Override public void write(byte[] packet) { written.add(packet); }
            @Override public void close() { written.add(new byte[0]); }
        }, null);
        codec.spawn(LimboGeometry.fixed());
        assertArrayEquals(new byte[] {0x2C}, written.get(0));
        assertArrayEquals(new byte[] {0x5B}, written.get(1));
        // At 768 only group 1 exists, so spawn throws before anything is written.
        RawLimboCodec missing = new RawLimboCodec(db, 768, new RawLimboCodec.Sink() {
            @Override public void write(byte[] packet) { throw new AssertionError("nothing may be sent"); }
            @Override public void close() { }
        }, null);
        assertThrows(IllegalStateException.class, () -> missing.spawn(LimboGeometry.fixed()));
        // The raw codec does not support release.
        assertThrows(UnsupportedOperationException.class, codec::release);
    }

    /** A blob of one-payload cells {group, protocol, tag, packet id}. */
    private static byte[] blob(int[]... cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each cell is written as a group int, a short 1, a protocol int, a byte 1, a tag short,
        // an int 1 and a one-byte packet id. The constant 1s match the one-payload cells that the
        // parser reads here.
        out.writeInt(cells.length);
        for (int[] cell : cells) {
            out.writeInt(cell[0]);
            out.writeShort(1);
            out.writeInt(cell[1]);
            out.writeByte(1);
            out.writeShort(cell[2]);
            out.writeInt(1);
            out.writeByte(cell[3]);
        }
        return bytes.toByteArray();
    }
}
