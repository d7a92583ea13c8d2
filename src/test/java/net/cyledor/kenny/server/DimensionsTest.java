/*
 * Checks how Kenny behaves when players change dimension, using Hunt to reach an active hunt and
 * KennyWorld to run commands and read messages. A hunted player's trip to the Nether replaces the
 * overworld Kenny with one in the Nether near the player. Another player going to the End draws
 * Kenny there within about 100 ticks. A watching Kenny is removed on travel and none returns.
 * Taunts are matched against fixed lists once the action-bar prefix is stripped.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kenny across dimensions: he follows the hunted into the Nether, End players come first, a watch stays behind. */
class DimensionsTest {
    @TempDir
    Path game;

    private static boolean taunted(List<String> messages, String... taunts) {
        // True if any message, minus its "actionbar: " prefix, equals one of the given taunts.
        return messages.stream().anyMatch(message -> List.of(taunts).contains(message.replace("actionbar: ", "")));
    }

    @Test
    void kennyFollowsTheHuntedIntoTheNetherWhereFireCannotHurtHim() {
        MinecraftServer server = Hunt.hunting(game, "Steve");
        KennyEntity first = Hunt.kenny(server);
        KennyWorld.run(server, "travel Steve the_nether");
        // Waits up to 100 ticks for a Kenny to exist again in any level.
        Hunt.until(server, 100, () -> Hunt.kenny(server) != null);
        KennyEntity kenny = Hunt.kenny(server);
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        assertTrue(first.isRemoved());
        assertEquals(Level.NETHER, kenny.level().dimension());
        // Being at Steve's block height rules out a spot on the Nether roof.
        assertEquals(steve.getBlockY(), kenny.getBlockY(), "on the Nether's floor, found by the scan, not on its roof");
        // The check is within 41 blocks, compared as a squared distance.
        assertTrue(kenny.distanceToSqr(steve) <= 41 * 41);
        KennyWorld.run(server, "tick 60");
        assertTrue(taunted(KennyWorld.messages(server, "Steve"), "The Nether is not safe.", "I followed you.", "Keep moving."));

        // Switched off so that the check shows fire itself being refused, not the general
        // non-player immunity; it is set back to true afterwards.
        KennyConfig.get().immuneToNonPlayerDamage = false;
        float health = kenny.getHealth();
        // hurtServer returning false and the unchanged health both show that the damage was not
        // taken.
        assertFalse(kenny.hurtServer((ServerLevel) kenny.level(), kenny.damageSources().onFire(), 5));
        assertEquals(health, kenny.getHealth());
        KennyConfig.get().immuneToNonPlayerDamage = true;
        KennyWorld.run(server, "stop");
    }

    @Test
    void aPlayerEnteringTheEndTakesKennyFromTheHuntedWithTheFastEndSpawn() {
        MinecraftServer server = Hunt.hunting(game, "Steve", "Alex");
        // Whichever player Kenny targets is the hunted one, and the other goes to the End.
        String hunted = Hunt.kenny(server).getTarget().getName().getString();
        String other = hunted.equals("Steve") ? "Alex" : "Steve";
        KennyWorld.run(server, "travel " + other + " the_end");
        // The tick count just after the travel marks the start of the allowed 101 ticks.
        int travelled = server.getTickCount();
        Hunt.until(server, 200, () -> Hunt.kenny(server) != null);
        assertEquals(Level.END, Hunt.kenny(server).level().dimension());
        // The limit allows the 100-tick delay plus the one tick in which until observes the spawn.
        assertTrue(server.getTickCount() - travelled <= 101, "the End spawn follows 100 ticks after the handoff");
        KennyWorld.run(server, "tick 60");
        assertTrue(taunted(KennyWorld.messages(server, other), "The End is not safe.", "I am still here.", "Finish this."));
        KennyWorld.run(server, "stop");
    }

    @Test
    void aWatchingKennyNeverFollows() {
        MinecraftServer server = Hunt.start(game);
        // About 230 ticks plus a 3000-tick time jump stay on day one, before the hunt day in
        // Hunt's config, so the Kenny that appears is watching.
        KennyWorld.run(server, "join Steve", "tick 230", "time add 3000");
        Hunt.until(server, 200, () -> Hunt.kenny(server) != null);
        KennyEntity watcher = Hunt.kenny(server);
        assertTrue(watcher.isWatching());
        KennyWorld.run(server, "travel Steve the_nether", "tick 1");
        // One tick after the travel, the watcher is already gone.
        assertTrue(watcher.isRemoved());
        KennyWorld.run(server, "tick 100");
        // A hundred ticks later, no Kenny exists in any level.
        assertEquals(List.of(), Hunt.kennys(server));
        assertFalse(taunted(KennyWorld.messages(server, "Steve"), "The Nether is not safe.", "I followed you.", "Keep moving."));
        KennyWorld.run(server, "stop");
    }
}
