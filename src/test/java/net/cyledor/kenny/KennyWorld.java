package net.cyledor.kenny;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Shared steps of the tests that play the campaign on the stand-in server, and what they read back. */
public final class KennyWorld {
    /**
     * A single buffer shared by every Tee collects the lines of every server started in this JVM.
     * start clears it.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private KennyWorld() {
    }

    /**
     * Starts the world in the game folder with the default config, but with the supplies and the TNT
     * and lightning anomalies of other jobs off, and watches and hunt spawns 5 seconds after
     * activation, 20 to 30 blocks away. Console lines are kept for reading (and still printed).
     */
    public static MinecraftServer start(Path game) {
        // Unwraps an earlier Tee so that repeated starts do not chain tees and print each line
        // several times.
        PrintStream console = System.out instanceof Tee tee ? tee.console : System.out;
        OUT.reset();
        System.setOut(new Tee(console));
        MinecraftServer server = Main.start(game.resolve("world").toString());
        KennyConfig config = KennyConfig.get();
        try {
            // The config object lives for the whole JVM, so every field is copied back from a
            // fresh instance. This undoes earlier tests' changes and any values read from the
            // file.
            for (Field field : KennyConfig.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) field.set(config, field.get(new KennyConfig()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        config.enableDayOneSupply = false;
        config.enableSkyGifts = false;
        config.enableTntAnomalies = false;
        config.enableLightningAnomalies = false;
        config.initialWatchDelaySeconds = 5;
        config.initialSpawnDelaySeconds = 5;
        config.spawnMaxDistanceFromPlayer = 30;
        return server;
    }

    /** Prints to the console and keeps each printed line. */
    private static final class Tee extends PrintStream {
        private final PrintStream console;

        Tee(PrintStream console) {
            // Output that does not go through println(String) goes to the null stream and is
            // neither printed nor kept.
            super(OutputStream.nullOutputStream(), true);
            this.console = console;
        }

        @Override
        public void println(String line) {
            console.println(line);
            // Locks the same buffer as printed, so a line is never read half written.
            synchronized (OUT) {
                OUT.writeBytes((line + "\n").getBytes());
            }
        }
    }

    public static void run(MinecraftServer server, String... lines) {
        for (String line : lines) server.runCommand(line);
    }

    /** Ticks one at a time until the condition holds, at most the given ticks; says whether it held. */
    public static boolean tickUntil(MinecraftServer server, int ticks, BooleanSupplier condition) {
        // Checks before each tick, so a condition that already holds costs no tick. The final
        // check covers the state after the last tick.
        for (int i = 0; i < ticks; i++) {
            if (condition.getAsBoolean()) return true;
            server.runCommand("tick 1");
        }
        return condition.getAsBoolean();
    }

    public static ServerPlayer player(MinecraftServer server, String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    public static List<String> messages(MinecraftServer server, String name) {
        return player(server, name).receivedMessages();
    }

    /** The Kenny in the levels that is not removed, or null. */
    public static KennyEntity kenny(MinecraftServer server) {
        // With more than one Kenny, the first in level and entity order is returned.
        return server.getAllLevels().stream().flatMap(level -> level.getAllEntities().stream())
                .filter(KennyEntity.class::isInstance).map(KennyEntity.class::cast).findFirst().orElse(null);
    }

    /** The console lines printed since the start, containing the text. */
    public static List<String> printed(String text) {
        synchronized (OUT) {
            return OUT.toString().lines().filter(line -> line.contains(text)).toList();
        }
    }
}
