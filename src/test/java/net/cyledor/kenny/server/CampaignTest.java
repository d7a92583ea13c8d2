/*
 * Runs whole server sessions in a temporary world and checks the campaign through the action-bar
 * messages each player receives, the campaign.json file and KennyDirector's public calls. The
 * tests cover showing each day once per player, resuming after a stop and restart in the same
 * directory, and reading an older pair of save files into the new format. They also cover the
 * director's reload, broadcast and reset. Days advance with "time add 24000" followed by some
 * ticks, since the presentation appears while the server ticks.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.registry.KennyEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Days, the saved campaign, the 7.x migration and the director's public calls, on the stand-in server. */
class CampaignTest {
    @TempDir
    Path game;

    private MinecraftServer start(String... lines) {
        MinecraftServer server = Main.start(game.resolve("world").toString());
        run(server, lines);
        return server;
    }

    private static void run(MinecraftServer server, String... lines) {
        for (String line : lines) server.runCommand(line);
    }

    private static List<String> messages(MinecraftServer server, String name) {
        return server.getPlayerList().getPlayerByName(name).receivedMessages();
    }

    /**
     * Counts only messages equal to text in full, so each count is the number of times that exact
     * line was shown.
     */
    private static long count(List<String> messages, String text) {
        return messages.stream().filter(text::equals).count();
    }

    /**
     * Only the overworld is searched, and the result is null when no Kenny exists there yet.
     */
    private static KennyEntity kenny(MinecraftServer server) {
        return (KennyEntity) server.overworld().getAllEntities().stream()
                .filter(entity -> entity.getType() == KennyEntities.KENNY).findFirst().orElse(null);
    }

    @Test
    void eachDayIsPresentedOncePerPlayerWithItsObjective() {
        // The 400 ticks give day one's presentation time to appear.
        MinecraftServer server = start("join Steve", "tick 400");
        assertEquals(1, count(messages(server, "Steve"), "actionbar: Day 1"));
        assertEquals(1, count(messages(server, "Steve"), "actionbar: Objective: survive the day."));
        run(server, "time add 24000", "tick 200");
        assertEquals(1, count(messages(server, "Steve"), "actionbar: Day 2"));
        assertEquals(1, count(messages(server, "Steve"), "actionbar: Objective: prepare. He is coming."));
        run(server, "leave Steve", "join Steve", "tick 400");
        // After the rejoin the count is 0, so the rejoined player's message list starts empty and
        // no Day 2 line is added to it.
        assertEquals(0, count(messages(server, "Steve"), "actionbar: Day 2"), "a rejoin on the same day repeats nothing");
        run(server, "stop");
    }

    @Test
    void theCampaignResumesAfterARestart() {
        // The first session reaches day two and then stops, which writes campaign.json.
        MinecraftServer first = start("join Steve", "tick 400", "time add 24000", "tick 200", "stop");
        assertTrue(Files.exists(game.resolve("world/data/kenny/campaign.json")));
        MinecraftServer second = start("join Steve", "join Alex", "tick 400");
        // Steve saw Day 2 before the restart and gets nothing new, while Alex, joining for the
        // first time, is shown only the current day.
        assertEquals(0, count(messages(second, "Steve"), "actionbar: Day 2"));
        assertEquals(1, count(messages(second, "Alex"), "actionbar: Day 2"));
        assertEquals(0, count(messages(second, "Alex"), "actionbar: Day 1"));
        run(second, "stop");
        assertFalse(first.isRunning());
    }

    @Test
    void aSevenXSaveIsMigrated() throws Exception {
        Path data = Files.createDirectories(game.resolve("world/data/kenny"));
        // These are older-format files: the kill count becomes the defeat count, and
        // configured_hunt_start_day becomes hunt_start_day in campaign.json.
        Files.writeString(data.resolve("day_state.json"), """
                {"initialized": true, "highest_seen_day": 2, "base_world_day": 1, "kenny_kill_count": 3,
                 "configured_hunt_start_day": 5}""");
        Files.writeString(data.resolve("spawn_state.json"), "{\"initialized\": true}");
        MinecraftServer server = start("join Steve", "tick 400");
        assertEquals(3, KennyDirector.instance().defeats(server));
        // highest_seen_day 2 resumes on day two, which Steve has not yet been shown.
        assertEquals(1, count(messages(server, "Steve"), "actionbar: Day 2"));
        run(server, "stop");
        String saved = Files.readString(data.resolve("campaign.json"));
        assertTrue(saved.contains("\"hunt_start_day\": 5"), saved);
    }

    @Test
    void directorCallsResetReloadAndBroadcast() {
        KennyConfig config = KennyConfig.get();
        config.initialWatchDelaySeconds = 1;
        MinecraftServer server = start("join Steve", "join Alex");
        // Ticks one at a time, up to 400, until the first watch brings Kenny into the overworld.
        for (int tick = 0; tick < 400 && kenny(server) == null; tick++) run(server, "tick 1");
        KennyEntity kenny = kenny(server);
        assertNotNull(kenny, "a watch has begun");

        config.firstEncounterHealth = 500.0;
        KennyDirector.instance().configReloaded(server);
        // With two players there is one additional player: if healthPerAdditionalPlayer were 0.5,
        // the base health would become 500 × 1.5 = 750.
        assertEquals(500.0 * (1 + config.healthPerAdditionalPlayer), kenny.getAttribute(Attributes.MAX_HEALTH).getBaseValue());

        KennyDirector.instance().broadcast(server, Component.literal("Hello"));
        // The broadcast arrives during the following ticks, once per player.
        run(server, "tick 200");
        assertEquals(1, count(messages(server, "Steve"), "actionbar: Hello"));
        assertEquals(1, count(messages(server, "Alex"), "actionbar: Hello"));

        KennyDirector.instance().reset(server);
        run(server, "tick 200");
        assertTrue(kenny.isRemoved());
        // Steve's Day 1 count rises from 1 to 2 after the reset.
        assertEquals(2, count(messages(server, "Steve"), "actionbar: Day 1"), "the new campaign is presented again");
        run(server, "stop");
    }
}
