package world.leviathan.platform.bungee;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Run-time folders and config files in the tests' working directory. */
final class TestFiles {
    static final Path CONFIG = Path.of("leviathan/leviathan.yml");

    private TestFiles() {}

    /** Empties {@code leviathan/} and {@code modules/}. */
    static void reset() throws IOException {
        for (String folder : new String[] {"leviathan", "modules"}) {
            Path path = Path.of(folder);
            if (!Files.exists(path)) continue;
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    /** Writes {@code leviathan.yml}: the bundled default with each {@code from, to} pair replaced. */
    static void config(String... replacements) throws IOException {
        String text;
        try (InputStream bundled = TestFiles.class.getResourceAsStream("/leviathan.yml")) {
            text = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            if (!text.contains(replacements[i])) throw new IllegalArgumentException(replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, text);
    }
}
