/*
 * Runs the server with automatic spawning off and checks anomalies only through what they leave
 * behind: sound, entity-added and explosion lines captured from System.out, particle counts and
 * player messages. One test checks that ambient sounds come from behind the player and that each
 * kind stops once its switch is off and the config is reloaded. The other checks how many TNT
 * anomalies day two and the End allow. Output is captured before each test and restored after it,
 * and lines(text) filters what has been captured so far.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.config.KennyConfig;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Anomalies as a person reads them on the console: sounds, particles, lightning and TNT. */
class AnomalyTest {
    @TempDir
    Path game;
    /**
     * The buffer lives for a test's whole run, so every count below is cumulative from server
     * start.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;

    @BeforeEach
    void capture() {
        // Autoflush makes each println reach the buffer at once, so lines() sees everything
        // printed so far.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void release() {
        System.setOut(console);
    }

    /** Starts with Kenny's own watches off, so every sound, bolt and TNT is an anomaly. */
    private MinecraftServer start() {
        MinecraftServer server = Main.start(game.resolve("world").toString());
        KennyConfig.get().autoSpawnEnabled = false;
        return server;
    }

    private static void run(MinecraftServer server, String... lines) {
        for (String line : lines) server.runCommand(line);
    }

    private List<String> lines(String text) {
        // This is a substring match, so a line counts if text appears anywhere in it.
        return out.toString().lines().filter(line -> line.contains(text)).toList();
    }

    @Test
    void soundsParticlesAndLightningComeBehindThePlayerEachByItsSwitch() {
        MinecraftServer server = start();
        KennyConfig config = KennyConfig.get();
        // A 100 percent chance makes the strike certain, so its count can be checked exactly.
        config.lightningAnomalyChancePercent = 100;
        // Running 23000 ticks covers nearly all of a 24000-tick day one.
        run(server, "join Steve", "gamemode creative Steve", "tick 23000");
        List<String> sounds = lines("[sound] kenny:");
        assertTrue(sounds.size() > 10);
        assertTrue(lines("minecraft:block.stone.step").size() >= 6, "footsteps");
        assertTrue(!lines("minecraft:block.wooden_door.open").isEmpty(), "doors");
        for (String line : sounds) {
            // Takes the text after " at " and picks its third token, z: for "0.5 64.0 -2.0" it
            // reads -2.0.
            double z = Double.parseDouble(line.split(" at ")[1].split(" ")[2]);
            assertTrue(z < 0.5, "the player faces +z; the sound comes from behind: " + line);
        }
        assertTrue(server.particleCounts().getOrDefault("minecraft:soul", 0L) > 0);
        assertEquals(config.lightningAnomalyCount, lines("added minecraft:lightning_bolt").size(), "one strike on day one");

        config.enableAmbientAnomalies = false;
        config.enableLightningAnomalies = false;
        // configReloaded makes the director pick up both switches at once.
        KennyDirector.instance().configReloaded(server);
        int heard = lines("[sound]").size();
        run(server, "time add 24000", "tick 8000");
        // Over the next day only one sound is added, the day-two drop's, and no further bolt.
        assertEquals(heard + 1, lines("[sound]").size(), "only the day-two drop's sound is left");
        assertEquals(config.lightningAnomalyCount, lines("added minecraft:lightning_bolt").size());
        server.runCommand("stop");
    }

    @Test
    void tntAnomaliesKeepToTheirDaysLimitInTheEndToo() {
        MinecraftServer server = start();
        KennyConfig config = KennyConfig.get();
        // A 400-tick TNT day with at least 100 ticks between attempts leaves the 6000-tick run
        // room for more attempts than the day-two limit of 2.
        config.tntAnomaliesDay2 = 2;
        config.tntAnomalyDayLengthTicks = 400;
        config.tntAnomalyMinimumDelayTicks = 100;
        run(server, "join Steve", "gamemode creative Steve", "tick 6000");
        assertEquals(0, lines("[explosion]").size(), "none on day one");
        run(server, "time add 24000", "tick 6000");
        assertEquals(2, lines("[explosion]").size(), "the day-two limit: a TNT past it is discarded as it is added");
        // Steve is warned with "Run." on the action bar.
        assertTrue(server.getPlayerList().getPlayerByName("Steve").receivedMessages().contains("actionbar: Run."));
        run(server, "travel Steve the_end", "tick 6000");
        // Only explosions printed with the_end are counted, and they must equal tntAnomaliesInEnd.
        assertEquals(config.tntAnomaliesInEnd, lines("[explosion]").stream().filter(line -> line.contains("the_end")).count());
        server.runCommand("stop");
    }
}
