/*
 * Starts servers with a short-delay config and steps them until a condition holds, for the tests
 * in this package. start writes config/kenny.json only when none exists, so a test that writes its
 * own file first, or a second start on the same directory, keeps that config. hunting joins the
 * players and jumps time, then steps until a Kenny is present that is neither watching nor
 * spawning. until and kenny are the stepping and lookup tools the tests share.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/** Reaches the hunt quickly: hunt on day 2, short delays, Kenny's throws off; day 1's eight watches run out at dusk. */
final class Hunt {
    private static final String CONFIG = """
            {"huntStartDay": 2, "initialWatchDelaySeconds": 1, "normalWatchDurationSeconds": 1,
             "initialSpawnDelaySeconds": 1, "skyGiftPromptDelaySeconds": 1, "skyGiftDropDelaySeconds": 1,
             "skyGiftGraceSeconds": 1, "enableTntThrow": false, "enableFireballs": false,
             "enablePlayerThrow": false, "enableMobThrow": false, "attackDamage": 0.5}""";

    private Hunt() {
    }

    static MinecraftServer start(Path game) {
        try {
            Files.createDirectories(game.resolve("config"));
            // An existing file is left as it is, so a restart on the same directory keeps its
            // config.
            if (!Files.exists(game.resolve("config/kenny.json"))) Files.writeString(game.resolve("config/kenny.json"), CONFIG);
        } catch (IOException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return Main.start(game.resolve("world").toString());
    }

    /** A started server whose players are hunted by a Kenny that has appeared. */
    static MinecraftServer hunting(Path game, String... players) {
        MinecraftServer server = start(game);
        for (String player : players) server.runCommand("join " + player);
        // Jumps time forward so the hunt day set in CONFIG arrives without ticking through it.
        KennyWorld.run(server, "tick 400", "time add 23000");
        // Allows up to 3000 ticks for a Kenny that has finished spawning and is hunting rather
        // than watching.
        until(server, 3000, () -> kenny(server) != null && !kenny(server).isWatching() && !kenny(server).isSpawning());
        return server;
    }

    static void until(MinecraftServer server, int ticks, BooleanSupplier done) {
        // The condition is checked before each tick, so no tick runs if it already holds; the
        // assertion after the loop fails the test with the limit in its message.
        for (int tick = 0; tick < ticks && !done.getAsBoolean(); tick++) server.runCommand("tick 1");
        assertTrue(done.getAsBoolean(), "not reached in " + ticks + " ticks");
    }

    /** Every Kenny not yet removed, in any level. */
    static List<KennyEntity> kennys(MinecraftServer server) {
        // Covers every level, so a Kenny that has moved to another dimension is found.
        return server.getAllLevels().stream().flatMap(level -> level.getAllEntities().stream())
                .filter(entity -> entity instanceof KennyEntity && !entity.isRemoved()).map(KennyEntity.class::cast).toList();
    }

    static KennyEntity kenny(MinecraftServer server) {
        List<KennyEntity> all = kennys(server);
        // Returns null when there is none, and with several, the first in level order.
        return all.isEmpty() ? null : all.getFirst();
    }
}
