/*
 * Drives a headless server with text commands to test the hunt. Two players join and one in-game
 * day passes. The test then checks whom Kenny targets, his spawn effects and stats, his taunts,
 * and how he retargets when players move or change game mode. It ends with his vanishing once no
 * valid target is left and his return when one appears. The config fields are changed right after
 * start and before any tick. Each later step relies on the exact tick counts run between the
 * steps.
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
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: the hunt (it starts on day 2, after the eight watches of day 1). */
class HuntTest {
    /**
     * Any one of these four lines shows that the player Kenny left behind was taunted.
     */
    private static final List<String> ESCAPE_TAUNTS = List.of("actionbar: Keep running.", "actionbar: I found you.",
            "actionbar: You are not safe.", "actionbar: Still hiding?");

    @TempDir
    Path game;

    @Test
    void kennySpawnsNearAValidPlayerChasesRetargetsLosesHisTargetAndReturns() {
        MinecraftServer server = KennyWorld.start(game);
        KennyConfig config = KennyConfig.get();
        config.huntStartDay = 2;
        config.enableTntThrow = false;
        config.enableFireballs = false;
        config.lostTargetVanishSeconds = 5;
        config.respawnAfterLostTargetSeconds = 10;
        // Alex is made creative before the day passes, so only Steve can be picked. 24000 ticks is
        // one full in-game day, which brings the world to day 2, the huntStartDay set above.
        run(server, "join Steve", "join Alex", "gamemode creative Alex", "tick 24000");
        // Kenny may appear some ticks after the day turns, so this polls for up to 400 ticks
        // instead of checking at once.
        assertTrue(tickUntil(server, 400, () -> kenny(server) != null));
        KennyEntity kenny = kenny(server);
        assertFalse(kenny.isWatching());
        assertSame(player(server, "Steve"), kenny.getTarget(), "the creative player is never the target");
        // The spawn must have struck exactly seven lightning bolts into the overworld.
        assertEquals(7, server.overworld().getAllEntities().stream().filter(LightningBolt.class::isInstance).count());
        assertFalse(printed("[sound] kenny:kenny_spawn_anomaly").isEmpty());
        assertFalse(printed("[effect] minecraft:blindness 1 for 60 ticks on Steve").isEmpty());
        assertEquals(200.0, kenny.getMaxHealth());
        // The expected attack damage is 8.0 scaled by the 0.45 power of this hunt day, which gives
        // 3.6. It is compared within 1e-9 because the product is a double.
        assertEquals(8.0 * 0.45, kenny.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, "hunt day power 0.45");
        run(server, "tick 80");
        // substring(11) strips the 11-character prefix "actionbar: " before the rest is looked up
        // among the arrival lines.
        assertTrue(messages(server, "Steve").stream().anyMatch(line -> line.startsWith("actionbar: ")
                && List.of("He is coming.", "Your time is over.", "Run.", "Found you.", "You cannot hide.", "Look behind you.",
                "Keep running.", "He is close.", "Nowhere is safe.", "It is not over.").contains(line.substring(11))));
        // The distance is compared squared, so the limit is 20 blocks.
        assertTrue(kenny.distanceToSqr(player(server, "Steve")) < 20 * 20, "he closes in");

        // Alex turns valid near the origin while Steve is sent 300 blocks away, so 20 ticks later
        // Kenny must have switched to Alex.
        run(server, "gamemode survival Alex", "tp Alex 10 64 10", "tp Steve 300 64 0", "tick 20");
        assertSame(player(server, "Alex"), kenny.getTarget());
        run(server, "tick 60");
        // This is Steve, the player who got away, 60 ticks after the switch.
        assertTrue(messages(server, "Steve").stream().anyMatch(ESCAPE_TAUNTS::contains), "the escaped player is taunted");

        // With both players creative no valid target remains. Kenny must still exist after 80
        // ticks and be gone within 60 more, which brackets the 5-second (100-tick) vanish time.
        run(server, "gamemode creative Alex", "gamemode creative Steve", "tick 80");
        assertFalse(kenny.isRemoved());
        assertTrue(tickUntil(server, 60, kenny::isRemoved), "he vanishes 5 seconds after losing his target");
        run(server, "tick 300");
        // 300 ticks is more than the 10-second (200-tick) respawn wait. Even so, no Kenny comes
        // back while every player is creative.
        assertEquals(null, kenny(server), "no valid player, no Kenny");
        run(server, "gamemode survival Steve");
        // The respawn time has already run out, so he must appear within 40 ticks of Steve
        // becoming valid, and within 31 blocks of him.
        assertTrue(tickUntil(server, 40, () -> kenny(server) != null), "he returns once his respawn time is over");
        assertTrue(kenny(server).distanceToSqr(player(server, "Steve")) < 31 * 31);
        run(server, "stop");
    }
}
