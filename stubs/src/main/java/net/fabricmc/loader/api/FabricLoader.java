// Stand-in for Fabric Loader's FabricLoader: the game folder and the config folder in it.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static FabricLoader instance = new FabricLoader(Path.of(""));
    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** Set by the host's loader before any entry point runs. */
    public static void start(Path gameDir) {
        instance = new FabricLoader(gameDir);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
