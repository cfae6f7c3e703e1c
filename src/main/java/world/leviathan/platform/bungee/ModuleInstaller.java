package world.leviathan.platform.bungee;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

/**
 * Installs the bundled standard modules into the given module directory.
 * Existing files are never overwritten.
 *
 * <p>The bundled modules are shipped as plain resources
 * ({@code /leviathan-modules/*.jar}); we copy them out here.</p>
 */
public final class ModuleInstaller {
    private static final String[] MODULES = {
        "cmd_alert", "cmd_find", "cmd_kick", "cmd_list", "cmd_send", "cmd_server", "reconnect_yaml"
    };

    private ModuleInstaller() {}

    public static void ensure(File moduleDirectory, Logger logger) {
        try {
            // The boolean result is ignored. If the directory cannot be created, each module's
            // copy fails below and is logged on its own.
            moduleDirectory.mkdirs();
        } catch (Exception ignored) {
            // a missing directory surfaces below as a failed write per module
        }
        int installed = 0;
        for (String name : MODULES) {
            File target = new File(moduleDirectory, name + ".jar");
            // An existing jar is kept as it is, even if it differs from the bundled one.
            // Files.copy without options would also refuse to overwrite it.
            if (target.exists()) {
                continue;
            }
            try (InputStream in = ModuleInstaller.class
                .getResourceAsStream("/leviathan-modules/" + name + ".jar")) {
                // A module missing from this jar is skipped silently and not counted.
                if (in == null) {
                    continue; // not bundled in this jar
                }
                Files.copy(in, target.toPath());
                installed++;
            } catch (Exception e) {
                logger.warning("[Leviathan] Could not install bundled module " + name + ": "
                    + e.getMessage());
            }
        }
        // Logs only when at least one jar was copied, so later starts stay quiet.
        if (installed > 0) {
            logger.info("[Leviathan] Installed " + installed + " bundled module(s) into "
                + moduleDirectory.getName() + "/ (no download needed).");
        }
    }
}
