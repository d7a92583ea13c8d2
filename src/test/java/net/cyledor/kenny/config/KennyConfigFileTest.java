/*
 * Writes huntStartDay 5 to the config file before the server starts, then plays 400 ticks,
 * advances the world by 48000 ticks (two days of 24000) and plays 400 more. It expects the action
 * bar to have shown Day 3 and campaign.json to record the changed hunt start day.
 */
package net.cyledor.kenny.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KennyConfigFileTest {
    @TempDir
    Path game;

    @Test
    void aChangedHuntStartDayInTheFileMovesTheHunt() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/kenny.json"), "{\"huntStartDay\": 5}");
        MinecraftServer server = Main.start(game.resolve("world").toString());
        for (String line : List.of("join Steve", "tick 400", "time add 48000", "tick 400")) server.runCommand(line);
        List<String> messages = server.getPlayerList().getPlayerByName("Steve").receivedMessages();
        // Day 1 plus two days is day 3, which is below the final warning day 4 for a hunt on day
        // 5, so the jump is not held.
        assertTrue(messages.contains("actionbar: Day 3"), "with the hunt on day 5, day 3 is no final warning day to stop on");
        server.runCommand("stop");
        assertTrue(Files.readString(game.resolve("world/data/kenny/campaign.json")).contains("\"hunt_start_day\": 5"));
    }
}
