// Stand-in for Minecraft's ServerLevel: a dimension the server ticks, with its players, particles and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class ServerLevel extends Level {
    private final EndDragonFight dragonFight;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean dragonKilled) {
        super(server, dimension, dimension == OVERWORLD ? -64 : 0, dimension == OVERWORLD ? 319 : 255);
        dragonFight = dimension == END ? new EndDragonFight(dragonKilled) : null;
    }

    /** Overworld: bedrock, stone, grass top at y 63. Nether: floor to y 31 and a roof from 96 to 127. End: end stone to y 59. */
    @Override
    protected BlockState generate(int x, int y, int z) {
        if (dimension() == OVERWORLD) {
            return (y == getMinY() ? Blocks.BEDROCK : y < 63 ? Blocks.STONE : y == 63 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
        }
        if (dimension() == NETHER) {
            return (y == 0 || y == 127 ? Blocks.BEDROCK : y <= 31 || y >= 96 && y < 127 ? Blocks.NETHERRACK : Blocks.AIR).defaultBlockState();
        }
        return (y < 60 ? Blocks.END_STONE : Blocks.AIR).defaultBlockState();
    }

    /** Ticks the entities, then the players, then takes out what was removed. */
    public void tick() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && !(entity instanceof ServerPlayer)) entity.tick();
        }
        for (ServerPlayer player : players()) {
            if (!player.isRemoved()) player.tick();
        }
        if (dragonFight != null) dragonFight.tick(entities);
        purgeRemoved();
    }

    public void addNewPlayer(ServerPlayer player) {
        entities.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        entities.remove(player);
    }

    public List<ServerPlayer> players() {
        return getPlayers(player -> true);
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> result = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player && filter.test(player)) result.add(player);
        return result;
    }

    /** Every entity still in the level (a copy, so callers may remove entities while walking it). */
    public List<Entity> getAllEntities() {
        return entities.stream().filter(entity -> !entity.isRemoved()).toList();
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) if (!entity.isRemoved() && entity.getUUID().equals(id)) return entity;
        return null;
    }

    public Entity getEntityInAnyDimension(UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    public EndDragonFight getDragonFight() {
        return dragonFight;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return server.getDataStorage();
    }

    /** No clients see particles here; they are counted per type (see MinecraftServer.particleCounts). */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Position, spread and speed are ignored and the count is returned. The real ServerLevel
        // sends the particle to the players near it and returns how many it reached.
        server.countParticles(particle, count);
        return count;
    }
}
