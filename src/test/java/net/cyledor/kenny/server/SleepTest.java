/*
 * Tests what a sleep does before the hunt. On an ordinary sleep Kenny wakes the sleeper, applies
 * nausea and stands a short sleep watch. A third sleep in one day, or a sleep on a trap day,
 * becomes a trap: there is no Kenny, there may be TNT at the bed, and a trap line is sent. The
 * night helper pushes the first watch and the hunt far off, then moves the clock into the night.
 */
package net.cyledor.kenny.server;

import static net.cyledor.kenny.KennyWorld.kenny;
import static net.cyledor.kenny.KennyWorld.messages;
import static net.cyledor.kenny.KennyWorld.player;
import static net.cyledor.kenny.KennyWorld.printed;
import static net.cyledor.kenny.KennyWorld.run;
import static net.cyledor.kenny.KennyWorld.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.config.KennyConfig;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: sleep encounters before the hunt (no ordinary watch comes in these tests). */
class SleepTest {
    /**
     * A trap sends one of these lines. The second test counts how many have arrived.
     */
    private static final List<String> TRAP_TEXTS = List.of("actionbar: Wake up.", "actionbar: He was here.", "actionbar: Did you hear that?");

    @TempDir
    Path game;

    private static MinecraftServer night(Path game) {
        MinecraftServer server = KennyWorld.start(game);
        // 100000 seconds keeps the first ordinary watch far beyond any tick these tests run.
        KennyConfig.get().initialWatchDelaySeconds = 100_000;
        KennyConfig.get().huntStartDay = 5;
        // Adding 13000 ticks moves the clock into the night, so the sleep command can put Steve in
        // bed.
        run(server, "join Steve", "tick 300", "time add 13000");
        return server;
    }

    private static long tnt(MinecraftServer server) {
        // Counts the primed TNT currently in the overworld.
        return server.overworld().getAllEntities().stream().filter(PrimedTnt.class::isInstance).count();
    }

    @Test
    void aSleeperIsWokenWithNauseaAndWatchedAndTheNightGoesOn() {
        MinecraftServer server = night(game);
        // Ticking 39 and then 1 pins the wake-up to exactly the 40th tick.
        run(server, "sleep Steve", "tick 39");
        assertTrue(player(server, "Steve").isSleeping());
        run(server, "tick 1");
        assertFalse(player(server, "Steve").isSleeping(), "woken after the 40-tick pose delay");
        assertEquals(1, printed("[effect] minecraft:nausea 1 for 120 ticks on Steve").size());
        assertTrue(kenny(server) != null && kenny(server).isSleepWatch());
        run(server, "tick 80");
        assertTrue(messages(server, "Steve").contains("actionbar: You are not alone."));
        // The 80 ticks already run plus up to 200 more cover the 8-second (160-tick) watch.
        assertTrue(tickUntil(server, 200, () -> kenny(server) == null), "the sleep watch lasts 8 seconds");

        // A 150-tick pose delay keeps Steve in bed for 149 ticks without the night being skipped.
        KennyConfig.get().sleepPoseDelayTicks = 150;
        run(server, "sleep Steve", "tick 149");
        assertTrue(player(server, "Steve").isSleeping());
        assertTrue(printed("the night was skipped").isEmpty(), "the night is not skipped while the sleep is intercepted");
        run(server, "stop");
    }

    @Test
    void aSleepTurnsIntoATrapOnTrapDaysOrOnceTheSleepWatchesAreUsedUp() {
        MinecraftServer server = night(game);
        KennyConfig config = KennyConfig.get();
        // At 100 percent the trap always places TNT.
        config.sleepTrapTntChancePercent = 100;
        ServerPlayer steve = player(server, "Steve");
        // With 1000 health, the exploding trap cannot kill Steve.
        steve.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        steve.setHealth(1000);
        // Each of the first two sleeps of day 1 is a sleep watch with its own line. After each one
        // the loop waits for Kenny to leave.
        for (String text : List.of("actionbar: You are not alone.", "actionbar: Something is watching you sleep.")) {
            run(server, "sleep Steve", "tick 100");
            assertTrue(messages(server, "Steve").contains(text));
            assertTrue(tickUntil(server, 200, () -> kenny(server) == null));
        }
        // The sleep watches are now used up, so this sleep is a trap.
        run(server, "sleep Steve", "tick 40");
        assertEquals(1, tnt(server), "the third sleep of day 1 is a trap: TNT at the bed");
        assertNull(kenny(server));
        run(server, "tick 100");
        assertTrue(messages(server, "Steve").stream().anyMatch(TRAP_TEXTS::contains));

        config.sleepTrapTntChancePercent = 0;
        // One day later, and with the TNT chance at 0, the first sleep is still a trap. The count
        // of 2 includes the first trap's line.
        run(server, "time add 24000", "tick 100", "sleep Steve", "tick 40");
        assertEquals(0, tnt(server), "a trap day's first sleep: a trap, here without TNT");
        assertNull(kenny(server));
        run(server, "tick 100");
        assertEquals(2, messages(server, "Steve").stream().filter(TRAP_TEXTS::contains).count());
        run(server, "stop");
    }
}
