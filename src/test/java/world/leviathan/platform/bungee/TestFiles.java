package world.leviathan.platform.bungee;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Empties the run-time folders in the tests' working directory. */
final class TestFiles {
    private TestFiles() {}

    static void reset() throws IOException {
        for (String folder : new String[] {"leviathan", "modules"}) {
            Path path = Path.of(folder);
            if (!Files.exists(path)) continue;
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }
}
