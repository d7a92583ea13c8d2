/*
 * Tests watches before the hunt with no config changes. A watching Kenny vanishes when stared at
 * or struck, and day 1 holds four watches. The action-bar lines up to "Day 3", with day and
 * objective lines removed, follow a fixed order that ends in a countdown from 5 to 1.
 */
package net.cyledor.kenny.server;

import static net.cyledor.kenny.KennyWorld.kenny;
import static net.cyledor.kenny.KennyWorld.messages;
import static net.cyledor.kenny.KennyWorld.printed;
import static net.cyledor.kenny.KennyWorld.run;
import static net.cyledor.kenny.KennyWorld.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: watches before the hunt (the hunt starts on day 3). */
class WatchTest {
    @TempDir
    Path game;

    @Test
    void kennyWatchesVanishesWhenStaredAtOrHitKeepsTheDailyLimitAndCountsDownTheLastDay() {
        MinecraftServer server = KennyWorld.start(game);
        run(server, "join Steve");
        assertTrue(tickUntil(server, 600, () -> kenny(server) != null));
        KennyEntity watch = kenny(server);
        assertTrue(watch.isWatching() && !watch.isSleepWatch());
        run(server, "look Steve");
        // "look Steve" makes Steve stare at Kenny. 150 ticks covers the 140 needed.
        assertTrue(tickUntil(server, 150, watch::isRemoved), "stared at for 140 ticks he vanishes");
        assertFalse(printed("[effect] minecraft:darkness 1 for 24 ticks on Steve").isEmpty());
        // Nausea must be applied exactly once.
        assertEquals(1, printed("[effect] minecraft:nausea 1 for 80 ticks on Steve").size());

        assertTrue(tickUntil(server, 6000, () -> kenny(server) != null));
        KennyEntity hit = kenny(server);
        run(server, "attack Steve");
        assertTrue(hit.isRemoved());
        // The hit removes him at once and leaves his health at full.
        assertEquals(hit.getMaxHealth(), hit.getHealth());

        // Runs to tick 23990, just before day 1 ends at 24000, so only day-1 watches are counted.
        // "added kenny:kenny" is printed once per Kenny added.
        run(server, "tick " + (23990 - server.getTickCount()));
        assertEquals(4, printed("added kenny:kenny").size(), "four watches on day 1");
        assertTrue(tickUntil(server, 24400, () -> messages(server, "Steve").contains("actionbar: Day 3")));
        List<String> all = messages(server, "Steve");
        // Everything before the first "Day 3" line, minus day and objective lines, is what Kenny
        // said on days 1 and 2.
        List<String> said = all.subList(0, all.indexOf("actionbar: Day 3")).stream()
                .filter(line -> !line.contains("Day") && !line.contains("Objective")).toList();
        assertEquals(List.of("What are you doing here?", "Leave this world.", "You have 2 days to leave.", "I am watching you.",
                "You are still here.", "One day left.", "Counting down.", "5", "4", "3", "2", "1"),
                said.stream().map(line -> line.substring("actionbar: ".length())).toList());
        run(server, "stop");
    }
}
