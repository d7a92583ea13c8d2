/*
 * Tests what follows when Kenny kills a player. One test covers whether he vanishes and returns
 * for another player. The other covers when a death counts as his kill under the combat tag. Both
 * tests use the hunt helper, which sets the hunt to day 2 and a 5-second respawn after a death. It
 * joins two players 200 blocks apart and waits for a Kenny whose spawn phase is over.
 */
package net.cyledor.kenny.server;

import static net.cyledor.kenny.KennyWorld.kenny;
import static net.cyledor.kenny.KennyWorld.player;
import static net.cyledor.kenny.KennyWorld.run;
import static net.cyledor.kenny.KennyWorld.tickUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player killed by Kenny (the hunt starts on day 2). */
class PlayerKilledTest {
    @TempDir
    Path game;

    /**
     * The config is changed after the server has started. The 24000 ticks move the world to day 2.
     * The callers read his target and fight him only after isSpawning turns false.
     */
    private static KennyEntity hunt(MinecraftServer server) {
        KennyConfig.get().huntStartDay = 2;
        KennyConfig.get().respawnAfterDeathSeconds = 5;
        run(server, "join Steve", "join Alex", "tp Alex 200 64 0", "tick 24000");
        assertTrue(tickUntil(server, 400, () -> kenny(server) != null && !kenny(server).isSpawning()));
        return kenny(server);
    }

    @Test
    void kennyVanishesAndReturnsAfterAKillOrTurnsToAnotherPlayerInRange() {
        MinecraftServer server = KennyWorld.start(game);
        KennyEntity kenny = hunt(server);
        ServerPlayer victim = (ServerPlayer) kenny.getTarget();
        // The other player is whichever of the two Kenny did not target.
        ServerPlayer other = player(server, victim == player(server, "Steve") ? "Alex" : "Steve");
        assertTrue(tickUntil(server, 1200, () -> !victim.isAlive()), "Kenny kills his target");
        assertTrue(kenny.isRemoved(), "and vanishes at once");
        // 5 seconds is 100 ticks, so 120 ticks leaves a small margin.
        assertTrue(tickUntil(server, 120, () -> kenny(server) != null), "he returns after the respawn delay");
        assertSame(other, kenny(server).getTarget(), "for the player still alive");

        // With vanishing after a combat death turned off, the next kill must leave Kenny in the
        // world.
        KennyConfig.get().vanishAfterCombatDeath = false;
        String name = victim.getName().getString();
        // The victim is respawned and placed 30 blocks from the other player along x, so he is in
        // range when the other player dies.
        run(server, "respawn " + name, "tp " + name + " " + (other.getX() + 30) + " 64 0");
        KennyEntity next = kenny(server);
        assertTrue(tickUntil(server, 1200, () -> !other.isAlive()));
        assertFalse(next.isRemoved());
        assertSame(player(server, name), next.getTarget(), "he turns to the other player in range");
        run(server, "stop");
    }

    @Test
    void aDeathIsCreditedToKennyOnlyWithinTheCombatTagOfTheCurrentKenny() {
        MinecraftServer server = KennyWorld.start(game);
        KennyConfig config = KennyConfig.get();
        config.enableTntThrow = false;
        config.enableFireballs = false;
        // 2 seconds makes a 40-tick tag.
        config.combatTagSeconds = 2;
        KennyEntity kenny = hunt(server);
        ServerLevel level = server.overworld();
        // One point of mob-attack damage from Kenny puts the tag on Steve without killing him.
        player(server, "Steve").hurtServer(level, level.damageSources().mobAttack(kenny), 1);
        // The kill comes 20 ticks after the hit, inside the 40-tick tag. It is a command rather
        // than Kenny, yet it still counts.
        run(server, "tp Steve 0 64 60", "tick 20", "kill Steve");
        assertTrue(kenny.isRemoved(), "a death by anything within the tag counts as Kenny's kill");

        run(server, "respawn Steve", "tp Steve 200 64 10");
        assertTrue(tickUntil(server, 200, () -> kenny(server) != null && !kenny(server).isSpawning()));
        KennyEntity second = kenny(server);
        player(server, "Steve").hurtServer(level, level.damageSources().mobAttack(second), 1);
        // Here 60 ticks pass between the hit and the kill, which is past the 40-tick tag.
        run(server, "tp Steve 200 64 70", "tick 60", "kill Steve");
        assertFalse(second.isRemoved(), "an expired tag does not count");

        config.combatTagSeconds = 15;
        // The tag now lasts 300 ticks. A netherite sword is held in slot 0 so Steve can defeat the
        // second Kenny.
        run(server, "respawn Steve", "tp Steve 200 64 0", "give Steve minecraft:netherite_sword", "hold Steve 0");
        player(server, "Steve").hurtServer(level, level.damageSources().mobAttack(second), 1);
        while (!second.deathAnimationActive()) run(server, "attack Steve");
        // The wait ends only for a Kenny other than the defeated one.
        assertTrue(tickUntil(server, 200, () -> kenny(server) != null && kenny(server) != second));
        KennyEntity third = kenny(server);
        // Steve's tag from his hit on the second Kenny is still within 15 seconds, but it names an
        // earlier Kenny.
        run(server, "tp Steve 300 64 70", "kill Steve");
        assertFalse(third.isRemoved(), "a tag naming an earlier Kenny does not count");
        run(server, "stop");
    }
}
