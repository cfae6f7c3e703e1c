/*
 * Boots the proxy with limbo on, fixed geometry and no reconnect challenge, so a fresh client goes
 * straight into limbo. enter logs a client in and answers the spawn, fall sends the positions of a
 * falling client until it lands, and assertReleased checks that the client then gets the origin's
 * brand and a keep-alive and that a PASS line was logged. The tests run this path for protocols 47
 * and 767, check the kick reason for a jump, a stall, a wrong keep-alive and a wrong teleport id,
 * and check that protocol 340 logs in without limbo.
 */
package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.LoginSuccess;
import net.md_5.bungee.protocol.packet.PluginMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import world.leviathan.Leviathan;

/** 1.8 and 1.21 clients held in limbo until they fall onto the platform. */
class LimboTest {
    /**
     * Captured when the class loads, before boot, so the limbo PASS lines logged later are in it.
     */
    private static final List<String> logged = TestHost.captureLog();
    private static final String[] BASE = {
        "limbo:\n  enabled: false\n  randomize-geometry: true", "limbo:\n  enabled: true\n  randomize-geometry: false",
        "  reconnect-challenge: true", "  reconnect-challenge: false",
        "metrics:\n  enabled: true", "metrics:\n  enabled: false"};
    private static BungeeCord proxy;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        TestHost.config(BASE);
        proxy = BungeeCord.start("127.0.0.1:0");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    /**
     * Logs in, sending Client Information and the brand in configuration as the vanilla client does, and
     * answers the spawn: confirms the teleport and echoes the keep-alive (each off by {@code skew}).
     */
    private static double[] enter(McClient client, String name, long skew) throws Exception {
        client.login(name);
        // Protocol 764 and above pass through configuration: the client waits for raw frame 0x0E,
        // then answers with settings, a vanilla brand and frame 0x07.
        if (client.version >= 764) {
            assertNotNull(client.expectRaw(0x0E, 2000));
            client.send(new ClientSettings("en_us", (byte) 10, 0, true, (byte) 0, (byte) 0x7F, 1, false, true, null));
            ByteBuf brand = Unpooled.buffer();
            DefinedPacket.writeString("vanilla", brand);
            client.send(new PluginMessage("minecraft:brand", DefinedPacket.toArray(brand), false));
            client.sendFrame(0x07, new byte[] {0});
        }
        // The spawn position arrives as a raw frame whose id depends on the protocol; its VarInt
        // id is read first to reach the body.
        byte[] position = client.expectRaw(client.version == 47 ? 0x08 : 0x40, 3000);
        ByteBuf spawn = Unpooled.wrappedBuffer(position);
        DefinedPacket.readVarInt(spawn);
        // An absolute read 8 bytes past the id takes the second double, y, without moving the
        // reader.
        double y = spawn.getDouble(spawn.readerIndex() + 8);
        // From protocol 107 the spawn carries a teleport id 33 bytes further on; it is echoed plus
        // skew before the keep-alive, so with skew 1 a modern client fails the teleport check
        // first.
        if (client.version >= 107) {
            spawn.skipBytes(33);
            ByteBuf confirm = Unpooled.buffer();
            DefinedPacket.writeVarInt(DefinedPacket.readVarInt(spawn) + (int) skew, confirm);
            client.sendFrame(0x00, DefinedPacket.toArray(confirm));
        }
        client.send(new KeepAlive(client.expect(KeepAlive.class, 2000).getRandomId() + skew));
        // The platform is at y 4.0, where fall stops.
        return new double[] {y, 4.0};
    }

    private static void position(McClient client, double y, boolean onGround) {
        // Body: x 0, y and z 0 as doubles, then the on-ground flag.
        client.sendFrame(client.version == 47 ? 0x04 : 0x1A,
                DefinedPacket.toArray(Unpooled.buffer().writeDouble(0).writeDouble(y).writeDouble(0).writeBoolean(onGround)));
    }

    /** Falls under the client's gravity, one position a tick, and lands on the platform. */
    private static void fall(McClient client, double[] spawn) throws Exception {
        double y = spawn[0];
        double speed = 0;
        position(client, y, false);
        while (true) {
            Thread.sleep(50);
            // One tick of gravity: from rest speed becomes (0 - 0.08) * 0.98 = -0.0784, then
            // (-0.0784 - 0.08) * 0.98 = -0.155232, growing until y reaches 4.0.
            speed = (speed - 0.08) * 0.98;
            y += speed;
            if (y <= spawn[1]) break;
            position(client, y, false);
        }
        // The last in-air position is above 4.0; the landing is sent at exactly 4.0 with on-ground
        // true.
        position(client, spawn[1], true);
    }

    private static void assertReleased(McClient client, String name) throws Exception {
        assertTrue(client.brand(3000).endsWith("<- Leviathan stand-in origin"));
        assertNotNull(client.expect(KeepAlive.class, 1000));
        assertTrue(logged.contains("[Leviathan] limbo PASS for " + name + ": ok"), logged.toString());
    }

    @Test
    void legacyClientFallsAndIsReleased() throws Exception {
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.2", 47)) {
            fall(client, enter(client, "Legacy", 0));
            assertReleased(client, "Legacy");
        }
    }

    @Test
    void modernClientIsBridgedThroughConfigurationAndReleased() throws Exception {
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.3", 767)) {
            fall(client, enter(client, "Modern", 0));
            assertReleased(client, "Modern");
        }
    }

    @Test
    void teleportStallWrongKeepAliveAndWrongTeleportIdAreKicked() throws Exception {
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.4", 47)) {
            double[] spawn = enter(client, "Jumper", 0);
            // Jumps from spawn height to the platform in one packet instead of falling.
            position(client, spawn[0], false);
            position(client, spawn[1], true);
            assertEquals("teleport", client.kick(2000));
        }
        // A 1000 ms limbo timeout: Hover enters and never falls, so the kick comes within 3000 ms,
        // and the finally block brings back BASE.
        TestHost.config(Stream.concat(Arrays.stream(BASE), Stream.of("  timeout-ms: 8000", "  timeout-ms: 1000")).toArray(String[]::new));
        Leviathan.get().reload();
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.5", 767)) {
            enter(client, "Hover", 0);
            assertEquals("timeout", client.kick(3000));
        } finally {
            TestHost.config(BASE);
            Leviathan.get().reload();
        }
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.6", 47)) {
            // On protocol 47 skew 1 changes only the keep-alive echo, since no teleport confirm is
            // sent below 107.
            enter(client, "Liar", 1);
            assertEquals("bad-keepalive", client.kick(2000));
        }
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.8", 767)) {
            enter(client, "Misdirect", 1);
            assertEquals("bad-teleport-id", client.kick(2000));
        }
    }

    @Test
    void uncoveredProtocolLogsInWithoutLimbo() throws Exception {
        // Protocol 340 gets LoginSuccess and the origin brand directly, with no spawn or fall.
        try (McClient client = McClient.connect(proxy.listenerAddress(), "127.0.0.7", 340).login("Older")) {
            assertNotNull(client.expect(LoginSuccess.class, 2000));
            assertTrue(client.brand(2000).endsWith("<- Leviathan stand-in origin"));
        }
    }
}
