// Stand-in for Minecraft's Level: one dimension's blocks (a terrain function plus changed blocks) and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final int LOADED_RADIUS = 160;

    protected final MinecraftServer server;
    protected final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final RandomSource random;
    private final int minY;
    private final int maxY;
    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final WorldBorder border = new WorldBorder();

    protected Level(MinecraftServer server, ResourceKey<Level> dimension, int minY, int maxY) {
        this.server = server;
        this.dimension = dimension;
        this.minY = minY;
        this.maxY = maxY;
        this.random = RandomSource.create(server.getSeed() ^ dimension.location().toString().hashCode());
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    /** The plain generated terrain: the block at a position nobody has changed. */
    protected abstract BlockState generate(int x, int y, int z);

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public DamageSources damageSources() {
        return server.damageSources();
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions outside the build height give plain air here, where Minecraft gives void air.
        if (pos.getY() < minY || pos.getY() > maxY) return Blocks.AIR.defaultBlockState();
        BlockState state = changed.get(pos);
        return state != null ? state : generate(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * The flags argument is ignored, so no neighbour updates or client sync happen, unlike
     * Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < minY || pos.getY() > maxY || getBlockState(pos) == state) return false;
        changed.put(pos.immutable(), state);
        return true;
    }

    /** Breaks the block, dropping its item when asked; air cannot be broken. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || !setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        MinecraftServer.log("[block] " + id + " broken at " + MinecraftServer.at(pos) + " in " + dimension.location()
                + (breaker == null ? "" : " by " + breaker.getName().getString()));
        // The drop is the item that shares the block's id, not a loot-table roll as in Minecraft,
        // and recursionLeft is unused.
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (drop && item != null) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item), 0, 0.2, 0));
        return true;
    }

    /** Loaded means inside the build height and within view distance of a player in this level. */
    public boolean isLoaded(BlockPos pos) {
        // Stands in for chunk loading: a 160-block square around any player in this level counts
        // as loaded, not the chunks Minecraft actually holds.
        if (pos.getY() < minY || pos.getY() > maxY) return false;
        for (Entity entity : entities) {
            if (entity instanceof Player && Math.max(Math.abs(entity.getBlockX() - pos.getX()), Math.abs(entity.getBlockZ() - pos.getZ())) <= LOADED_RADIUS) return true;
        }
        return false;
    }

    /** The y just above the highest block of the column the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = maxY; y >= minY; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (type.isOpaque(getBlockState(pos), this, pos)) return y + 1;
        }
        return minY;
    }

    /** True when no block's collision box meets the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only block collision boxes are tested and the entity argument is unused; Minecraft also
        // counts collidable entities and the world border.
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    var shape = getBlockState(pos).getCollisionShape(this, pos);
                    if (!shape.isEmpty() && shape.bounds().move(pos).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    /** Refused when the entity is removed or one with its id is already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.stream().anyMatch(other -> other.getUUID().equals(entity.getUUID()))) return false;
        entities.add(entity);
        if (!(entity instanceof Player)) {
            MinecraftServer.log("[entity] added " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getUUID()
                    + " at " + MinecraftServer.at(entity.blockPosition()) + " in " + dimension.location());
        }
        return true;
    }

    /** Takes removed entities out of the level, reporting each. */
    protected void purgeRemoved() {
        entities.removeIf(entity -> {
            if (!entity.isRemoved()) return false;
            if (!(entity instanceof Player)) {
                MinecraftServer.log("[entity] removed " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getUUID()
                        + " (" + entity.getRemovalReason() + ") in " + dimension.location());
            }
            return true;
        });
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) result.add(type.cast(entity));
        }
        return result;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Entity entity : entities) if (entity instanceof Player player && entity.getUUID().equals(id)) return player;
        return null;
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only logs the sound; nothing is sent to players, and the except entity is unused.
        MinecraftServer.log(String.format("[sound] %s at %.1f %.1f %.1f in %s (%s, volume %.2f, pitch %.2f)",
                sound.location(), x, y, z, dimension.location(), source.name().toLowerCase(), volume, pitch));
    }
}
