// Stand-in for Minecraft's MinecraftServer: the three levels, the players, the clock, ticking and the world folder.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MinecraftServer {
    /** The seed of a new world started without --seed. */
    public static final long DEFAULT_SEED = 20240613L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<String> pendingItems = new ArrayList<>();
    private static String pendingHeading;

    private final Path worldDir;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerClockManager clocks = new ServerClockManager();
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    private final DamageSources damageSources = new DamageSources();
    private final Map<String, Long> particles = new TreeMap<>();
    private final ServerConsole console = new ServerConsole(this);
    private final Minecraft minecraft;
    private int tickCount;
    private boolean running = true;

    /** Opens the world folder: its seed, clock, dragon fight and rule, saved data and entities; a new folder gets the given seed. */
    public MinecraftServer(Path worldDir, long newWorldSeed, boolean client) {
        // Only the overworld, the Nether and the End are opened, from JSON files, where Minecraft
        // reads level.dat as NBT and makes a level for each dimension its registries hold; no
        // Fabric server-starting or server-started event fires here, unlike on a real server.
        this.worldDir = worldDir;
        minecraft = client ? new Minecraft() : null;
        JsonObject data = readJson(worldDir.resolve("level.json")) instanceof JsonObject o ? o : new JsonObject();
        seed = data.has("seed") ? data.get("seed").getAsLong() : newWorldSeed;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key, data.has("dragon_killed") && data.get("dragon_killed").getAsBoolean()));
        }
        clocks.addTicks(overworldClock(), data.has("clock") ? data.get("clock").getAsLong() : 0);
        if (data.has(GameRules.MOB_GRIEFING.id())) gameRules.set(GameRules.MOB_GRIEFING, data.get(GameRules.MOB_GRIEFING.id()).getAsBoolean());
        dataStorage = new DimensionDataStorage(worldDir.resolve("data"));
        log("[server] world " + worldDir + " (seed " + seed + ")" + (client ? ", client mode" : ""));
        if (readJson(worldDir.resolve("entities.json")) instanceof JsonObject saved) {
            for (ServerLevel level : levels.values()) {
                if (!(saved.get(level.dimension().location().toString()) instanceof JsonArray list)) continue;
                for (JsonElement entry : list) {
                    Entity entity = EntityType.loadEntity(ValueInput.of(entry.getAsJsonObject()), level);
                    if (entity != null) level.addFreshEntity(entity);
                }
            }
        }
    }

    /** Everything a person reads goes through here. */
    public static void log(String line) {
        flushLog();
        System.out.println(line);
    }

    /** Items reported in a row under the same heading (a player's stopped sounds) share one line. */
    public static void logItem(String heading, String item) {
        if (!heading.equals(pendingHeading)) flushLog();
        pendingHeading = heading;
        pendingItems.add(item);
    }

    private static void flushLog() {
        if (!pendingItems.isEmpty()) System.out.println(pendingHeading + " " + String.join(", ", pendingItems));
        pendingItems.clear();
        pendingHeading = null;
    }

    public static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    public long getSeed() {
        return seed;
    }

    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerClockManager clockManager() {
        return clocks;
    }

    public Holder<WorldClock> overworldClock() {
        return RegistryAccess.INSTANCE.lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public void countParticles(ParticleOptions particle, int count) {
        particles.merge(String.valueOf(particle), (long) count, Long::sum);
    }

    /** How many particles of each type were sent since the start. */
    public Map<String, Long> particleCounts() {
        return particles;
    }

    /** Runs one console line, as typed at the console. */
    public void runCommand(String line) {
        try {
            console.run(line);
        } finally {
            flushLog();
        }
    }

    /** One server tick: the clock, every level (entities, then players), sleeping, then the end-of-tick event. */
    public void tick() {
        // Nothing ticks on its own and no START_SERVER_TICK event fires: a tick happens only when
        // this is called, where the real server runs its own loop at 20 ticks a second and Fabric
        // fires START_SERVER_TICK before the levels tick.
        tickCount++;
        clocks.addTicks(overworldClock(), 1);
        for (ServerLevel level : levels.values()) level.tick();
        skipNightIfAllSleep();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (minecraft != null) minecraft.renderFrame(levels.values().stream().flatMap(level -> level.getAllEntities().stream()).toList());
        flushLog();
    }

    /** When every living player of the overworld has slept long enough and each sleeper may reset the time, it becomes morning. */
    private void skipNightIfAllSleep() {
        // Every living player who is not a spectator must have slept long enough, whatever the
        // game rules say, where Minecraft's playersSleepingPercentage rule lets a set share of
        // players (all by default) skip the night.
        List<ServerPlayer> players = overworld().players();
        List<ServerPlayer> sleepers = players.stream().filter(ServerPlayer::isSleeping).toList();
        if (sleepers.isEmpty()) return;
        for (ServerPlayer player : players) {
            if (!player.isSpectator() && player.isAlive() && !player.isSleepingLongEnough()) return;
        }
        for (ServerPlayer player : sleepers) {
            if (!EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(player)) return;
        }
        addTime(24000 - Math.floorMod(clocks.getTotalTicks(overworldClock()), 24000L));
        log("[time] the night was skipped");
        for (ServerPlayer player : sleepers) player.stopSleepInBed(false, true);
    }

    public void addTime(long ticks) {
        clocks.addTicks(overworldClock(), ticks);
    }

    /** Writes the world: its clock, dragon fight and rule, every level's entities (players aside) and the saved data. */
    public void saveAll() {
        // Writes two JSON files, where Minecraft writes level.dat as NBT and stores entities in
        // region files by chunk.
        JsonObject data = new JsonObject();
        data.addProperty("seed", seed);
        data.addProperty("clock", clocks.getTotalTicks(overworldClock()));
        data.addProperty("dragon_killed", getLevel(Level.END).getDragonFight().hasPreviouslyKilledDragon());
        data.addProperty(GameRules.MOB_GRIEFING.id(), gameRules.get(GameRules.MOB_GRIEFING));
        JsonObject entities = new JsonObject();
        for (ServerLevel level : levels.values()) {
            JsonArray list = new JsonArray();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof ServerPlayer) continue;
                ValueOutput out = ValueOutput.createRoot();
                entity.save(out);
                list.add(out.json());
            }
            entities.add(level.dimension().location().toString(), list);
        }
        writeJson(worldDir.resolve("level.json"), data);
        writeJson(worldDir.resolve("entities.json"), entities);
        dataStorage.save();
        log("[server] saved the world");
    }

    /** Disconnects everyone, saves, tells the mods the server stopped, then writes what they saved last. */
    public void stop() {
        // Only SERVER_STOPPED fires, after the save; on a real server Fabric also fires
        // SERVER_STOPPING before saving.
        if (!running) return;
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        saveAll();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        dataStorage.save();
        log("[server] stopped");
    }

    private static JsonElement readJson(Path file) {
        try {
            return Files.exists(file) ? JsonParser.parseString(Files.readString(file)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeJson(Path file, JsonElement json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
