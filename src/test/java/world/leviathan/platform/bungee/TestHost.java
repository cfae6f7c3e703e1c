package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.md_5.bungee.api.ProxyServer;

/** Run-time folders, config file and log of the stand-in host in the tests' working directory. */
final class TestHost {
    /**
     * Relative, so it resolves against the working directory the tests run in, as do the folders
     * reset() deletes.
     */
    static final Path CONFIG = Path.of("leviathan/leviathan.yml");
    /**
     * Same name as the logger BungeeCord.start creates, so captureLog() sees the host's messages.
     */
    private static final Logger HOST_LOG = Logger.getLogger("BungeeCord");

    private TestHost() {}

    /** Empties {@code leviathan/} and {@code modules/}. */
    static void reset() throws IOException {
        delete(Path.of("leviathan"));
        delete(Path.of("modules"));
    }

    /** Deletes what {@code folder} holds, and the folder. */
    static void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse path order lists children before their parent, so each directory is already
            // empty when it is deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    static String bundledConfig() throws IOException {
        // A missing resource gives a null stream, and the read then fails with a
        // NullPointerException.
        try (InputStream bundled = TestHost.class.getResourceAsStream("/leviathan.yml")) {
            return new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes {@code leviathan.yml}: the bundled default with each {@code from, to} pair replaced. */
    static void config(String... replacements) throws IOException {
        String text = bundledConfig();
        // Arguments are read as from, to pairs. Each pair replaces every occurrence, and later
        // pairs see the text the earlier ones produced.
        for (int i = 0; i < replacements.length; i += 2) {
            // A from text that the default lacks fails at once, rather than leaving that setting
            // at its default.
            if (!text.contains(replacements[i])) throw new IllegalArgumentException(replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, text);
    }

    /** Collects every message the host's logger logs from now on, formatted. */
    static List<String> captureLog() {
        // Records may be published from other threads while the test reads the list.
        List<String> logged = new CopyOnWriteArrayList<>();
        // The handler is never removed, so each returned list keeps filling for the rest of the
        // run.
        HOST_LOG.addHandler(new Handler() {
            // MessageFormat treats single quotes as quoting, so apostrophes in a logged message
            // are lost here.
            @Override public void publish(LogRecord record) { logged.add(MessageFormat.format(record.getMessage(), record.getParameters())); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logged;
    }

    /** Types {@code line} on the host's console and returns what the console printed. */
    static String command(String line) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only output written to System.out during the dispatch is captured, from any thread.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // dispatchCommand gives false for an unknown command, which fails the test.
            assertTrue(ProxyServer.getInstance().getPluginManager()
                    .dispatchCommand(ProxyServer.getInstance().getConsole(), line));
        } finally {
            // Restored even when the dispatch or the assertion throws.
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the JDK's keytool in the working directory. */
    static void keytool(String... args) throws Exception {
        // Uses the keytool of the JVM running the tests.
        String[] command = Stream.concat(Stream.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()),
                Arrays.stream(args)).toArray(String[]::new);
        // The output is merged and discarded; only a non-zero exit code is reported.
        if (new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() != 0) throw new IOException("keytool failed");
    }
}
