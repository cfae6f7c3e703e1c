/*
 * Runs the proxy as a separate Java process in its own folder, drives it by typing into its
 * console, and checks what it leaves on disk. The first test runs the host twice in one folder:
 * the first run installs a module found on the added class path and saves blacklist, whitelist and
 * reputation, and the second run loads them back and leaves the hand-edited module alone. The
 * second test turns persistence and metrics off and checks that neither file is written and
 * nothing listens on the metrics port.
 */
package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The stand-in host started as its user starts it, stopped with {@code end}, restarted. */
class LifecycleTest {
    /** One run of {@code java ... net.md_5.bungee.BungeeCord} in {@code folder}, up to its listener. */
    private static final class Host {
        final Process process;
        final InetSocketAddress address;
        final StringBuilder output = new StringBuilder();
        private final BufferedReader reader;

        Host(Path folder, String extraClassPath) throws Exception {
            int port;
            // Asks the OS for a free port and releases it at once so the child process can bind
            // it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            address = new InetSocketAddress("127.0.0.1", port);
            // Same Java and class path as the test run plus extraClassPath, with folder as working
            // directory so the host's files land there; stderr is merged into the output read
            // below.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path") + File.pathSeparator + extraClassPath,
                    "net.md_5.bungee.BungeeCord", "127.0.0.1:" + port)
                    .directory(folder.toFile()).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Blocks until the host prints its Listening on line, so callers can connect as soon
            // as the constructor returns; if the stream ends first the loop just stops.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                output.append(line).append('\n');
                if (line.contains("Listening on")) break;
            }
        }

        /** Types the lines and {@code end}, and returns everything the host printed. */
        String end(String... lines) throws Exception {
            // Closing the stream after writing also ends the console input; the process then has
            // 20 seconds to exit with status 0, after which the rest of its output is read to the
            // end.
            try (OutputStream console = process.getOutputStream()) {
                console.write((String.join("\n", lines) + "\nend\n").getBytes(StandardCharsets.UTF_8));
            }
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
            reader.lines().forEach(line -> output.append(line).append('\n'));
            return output.toString();
        }
    }

    @Test
    void entriesSurviveEndAndRestartAndModulesAreInstalledOnce() throws Exception {
        Path folder = Path.of("lifecycle");
        TestHost.delete(folder);
        // A leviathan-modules folder under the added class-path directory holds the one bundled
        // module, plain text as its contents.
        Path bundled = Files.createDirectories(folder.resolve("classpath/leviathan-modules"));
        Files.writeString(bundled.resolve("cmd_alert.jar"), "bundled module");
        String extra = folder.resolve("classpath").toAbsolutePath().toString();

        Host first = new Host(folder, extra);
        try (McClient offender = McClient.connect(first.address, "127.0.0.7", 47).login("a!")) {
            assertTrue(offender.closed(2000));
        }
        String run = first.end("leviathan blacklist add 203.0.113.9", "leviathan whitelist ip 198.51.100.7",
                "leviathan whitelist name Steve");
        assertTrue(run.contains("[Leviathan] Installed 1 bundled module(s) into modules/ (no download needed)."), run);
        assertEquals("bundled module", Files.readString(folder.resolve("modules/cmd_alert.jar")));
        // The whitelist is saved as text, one ip: or name: line per entry, the name lowercased.
        assertEquals("ip:198.51.100.7\nname:steve\n", Files.readString(folder.resolve("leviathan/whitelist.txt")));
        assertTrue(Files.exists(folder.resolve("leviathan/blacklist.dat")) && Files.exists(folder.resolve("leviathan/reputation.dat")));

        // Editing the installed copy shows the restart does not install it again: no Installed
        // line appears and the edit survives.
        Files.writeString(folder.resolve("modules/cmd_alert.jar"), "changed by hand");
        String again = new Host(folder, extra).end("leviathan status");
        assertTrue(again.contains("[Leviathan] Loaded 1 IP(s) and 0 username(s) from blacklist.dat"), again);
        assertTrue(again.contains("[Leviathan] Whitelist: 1 IP(s), 1 name(s)"), again);
        assertTrue(again.contains("Blacklist size: 1, reputation tracked: 1"), again);
        assertFalse(again.contains("Installed"), again);
        assertEquals("changed by hand", Files.readString(folder.resolve("modules/cmd_alert.jar")));
    }

    @Test
    void nothingIsWrittenOrServedWhenSwitchedOff() throws Exception {
        Path folder = Path.of("lifecycle-off");
        TestHost.delete(folder);
        // Persistence and metrics are switched off in the file written before the first start, so
        // the host boots with them off.
        String config = TestHost.bundledConfig().replace("  persist: true", "  persist: false")
                .replace("metrics:\n  enabled: true", "metrics:\n  enabled: false");
        Files.writeString(Files.createDirectories(folder.resolve("leviathan")).resolve("leviathan.yml"), config);
        Host host = new Host(folder, "");
        try (McClient offender = McClient.connect(host.address, "127.0.0.7", 47).login("a!")) {
            assertTrue(offender.closed(2000));
        }
        // Nothing accepts connections on 9091, the port HostTest reaches the metrics endpoint on.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 9091).close());
        host.end("leviathan blacklist add 203.0.113.9");
        assertFalse(Files.exists(folder.resolve("leviathan/blacklist.dat")));
        assertFalse(Files.exists(folder.resolve("leviathan/reputation.dat")));
    }
}
