/*
 * Starts the server in client mode with a config that sets only initialWatchDelaySeconds to 1, and
 * captures everything printed to System.out. It ticks until the idle animation line shows up, then
 * checks that the captured log reports the renderer being built, the model and texture being
 * loaded, the spawn and idle animations, and no occurrence of "error".
 */
package net.cyledor.kenny.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.cyledor.kenny.registry.KennyEntities;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KennyRendererTest {
    @TempDir
    Path game;

    @Test
    void clientModeRendersKennyWithHisModelTextureAndAnimations() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // With a one-second watch delay a Kenny appears well inside the 600-tick limit, and every
        // other field keeps its default because Gson only fills the fields that are present.
        Files.writeString(game.resolve("config/kenny.json"), "{\"initialWatchDelaySeconds\": 1}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The original stream is restored in the finally block, so a failure inside the try still
        // leaves later tests printing to the real console.
        System.setOut(new PrintStream(out, true));
        try {
            MinecraftServer server = Main.start("--client", game.resolve("world").toString());
            server.runCommand("join Steve");
            // The loop stops early once the idle line appears; 600 ticks is 30 seconds at 20 ticks
            // per second.
            for (int tick = 0; tick < 600 && !out.toString().contains("plays animation.kenny.idle"); tick++) {
                server.runCommand("tick 1");
            }
            server.runCommand("stop");
        } finally {
            System.setOut(console);
        }
        String log = out.toString();
        assertTrue(log.contains("[client] built renderer KennyRenderer for " + KennyEntities.KENNY_ID), log);
        assertTrue(log.contains("loaded assets/kenny/geckolib/models/kenny.geo.json"));
        assertTrue(log.contains("[render] texture kenny:textures/entity/kenny.png"));
        assertTrue(log.contains("plays animation.kenny.spawn"));
        assertTrue(log.contains("plays animation.kenny.idle"), "a watching Kenny idles");
        // Any lowercase "error" anywhere in the log fails the test, and the whole log is shown as
        // the message.
        assertFalse(log.contains("error"), log);
    }
}
