// Stand-in for Minecraft's server main: loads the mods, opens the world and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import net.fabricmc.loader.impl.ModLoader;

public final class Main {
    private static boolean modsLoaded;

    private Main() {
    }

    /** java net.minecraft.server.Main [--client] [--seed N] [WORLD_DIR]; the end of input stops the server. */
    public static void main(String[] args) throws IOException {
        MinecraftServer server = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            try {
                server.runCommand(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /** Loads the mods (once per run) and returns the started server, without reading any input. */
    public static synchronized MinecraftServer start(String... args) {
        boolean client = false;
        long seed = MinecraftServer.DEFAULT_SEED;
        String dir = "world";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                case "--seed" -> seed = Long.parseLong(args[++i]);
                default -> dir = args[i];
            }
        }
        Path world = Path.of(dir).toAbsolutePath().normalize();
        if (!modsLoaded) {
            ModLoader.load(world.getParent(), client);
            modsLoaded = true;
        }
        return new MinecraftServer(world, seed, client);
    }
}
