/*
 * Spawns and locates the custom entity and stages its effects and the victory rewards on a running
 * server. Player selection filters online players by whether they are in the End, sorts them by
 * UUID and lets KennyRules pick the next index after the previous target. Spawning searches for a
 * floor with clear headroom near the target, re-checks the entity's real bounding box and adds it
 * to the level only if every check passes. Spawn sounds are replayed through the runtime's
 * scheduler under the campaign's current token, and victory places fireworks and rings of dropped
 * items around a point in the End.
 */
package net.cyledor.kenny.server;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.core.KennyRules;
import net.cyledor.kenny.core.OperationToken;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.registry.KennyEntities;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyParticles;
import net.cyledor.kenny.util.KennyTargeting;

/**
 * Holds no state of its own and calls KennyConfig.get() at each use, so config changes take effect
 * on the next call.
 */
final class MinecraftBridge {
    /**
     * A true end flag keeps only players in the End, and false keeps players in every other
     * dimension; sorting by UUID keeps the order stable across calls whatever order the server's
     * player list uses.
     */
    java.util.List<ServerPlayer> eligiblePlayers(MinecraftServer server, boolean end) {
        java.util.List<ServerPlayer> result = new java.util.ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (KennyTargeting.validPlayer(player) && player.level().dimension().equals(Level.END) == end) result.add(player);
        }
        result.sort(java.util.Comparator.comparing(ServerPlayer::getUUID));
        return result;
    }
    /**
     * Same selection and order as eligiblePlayers but filtered by participatingPlayer, the check
     * that watch spawns also apply.
     */
    java.util.List<ServerPlayer> participatingPlayers(MinecraftServer server, boolean end) {
        java.util.List<ServerPlayer> result = new java.util.ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (KennyTargeting.participatingPlayer(player) && player.level().dimension().equals(Level.END) == end) result.add(player);
        }
        result.sort(java.util.Comparator.comparing(ServerPlayer::getUUID));
        return result;
    }
    ServerPlayer nextPlayer(MinecraftServer server, boolean end, java.util.UUID previous) {
        return nextPlayer(eligiblePlayers(server, end), previous);
    }
    ServerPlayer nextParticipatingPlayer(MinecraftServer server, boolean end, java.util.UUID previous) {
        return nextPlayer(participatingPlayers(server, end), previous);
    }
    /**
     * Returns null for an empty list; otherwise the index from KennyRules.nextIndex goes straight
     * to players.get, so it must fall inside the list.
     */
    private ServerPlayer nextPlayer(java.util.List<ServerPlayer> players, java.util.UUID previous) {
        if (players.isEmpty()) return null;
        int next = KennyRules.nextIndex(players.stream().map(ServerPlayer::getUUID).toList(), previous);
        return players.get(next);
    }
    /**
     * A null id returns null before any lookup, and an entity that is found but already removed
     * counts as absent.
     */
    KennyEntity loadedKenny(MinecraftServer server, java.util.UUID id) {
        if (id == null) return null;
        Entity entity = server.overworld().getEntityInAnyDimension(id);
        return entity instanceof KennyEntity kenny && !kenny.isRemoved() ? kenny : null;
    }
    /**
     * Covers only entities currently loaded in some level; unloaded ones are not seen.
     */
    java.util.List<KennyEntity> loadedKennys(MinecraftServer server) {
        java.util.List<KennyEntity> result = new java.util.ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) if (entity instanceof KennyEntity kenny) result.add(kenny);
        }
        return result;
    }
    int removeLoadedKennys(MinecraftServer server) {
        int removed = 0;
        // The count is taken from the list built before discarding, so it equals the number of
        // entities found.
        for (KennyEntity kenny : loadedKennys(server)) { kenny.discard(); removed++; }
        return removed;
    }
    /**
     * Watch spawns use the wider fallback search and require a participating target, while normal
     * spawns require a valid target; the target's validity and level are checked after the search
     * because the search reads the player's position but does not test the player. The entity is
     * centred on the block with a random yaw, its sequence and config attributes are set, and its
     * actual bounding box is checked once more; on any failure it is discarded so no half-built
     * entity is left behind.
     */
    KennyEntity spawn(ServerLevel level, ServerPlayer target, boolean watch, boolean sleepWatch) {
        BlockPos position = watch ? safeWatchPosition(level, target) : safeSpawnPosition(level, target);
        if (position == null || (watch ? !KennyTargeting.participatingPlayer(target) : !KennyTargeting.validPlayer(target)) || target.level() != level) return null;
        KennyEntity entity = KennyEntities.KENNY.create(level, EntitySpawnReason.EVENT);
        if (entity == null) return null;
        entity.snapTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        if (watch) entity.startWatchSequence(sleepWatch); else entity.startSpawnSequence();
        entity.refreshConfigAttributes();
        if (!safeEntityBox(level, entity.getBoundingBox()) || !level.addFreshEntity(entity)) {
            entity.discard();
            return null;
        }
        return entity;
    }
    void spawnEffects(KennyRuntime runtime, Entity entity) {
        // Non-server levels are ignored; position is captured once, so every delayed sound plays
        // where the entity appeared even if it moves.
        if (!(entity.level() instanceof ServerLevel level)) return;
            BlockPos position = entity.blockPosition();
            if (KennyConfig.get().enableSpawnSounds) {
                KennySounds.play(level, position, KennySounds.SPAWN_ANOMALY, SoundSource.HOSTILE, 2.0f, 0.9f);
                // All four delayed sounds share the token read here, so they stay tied to the
                // campaign state at spawn time.
                OperationToken token = runtime.campaign.token();
                runtime.schedule(1, token, () -> KennySounds.play(level, position, KennySounds.KENNY_SPAWN, SoundSource.HOSTILE, 2.0f, 1.0f));
                runtime.schedule(2, token, () -> KennySounds.play(level, position, KennySounds.STATIC_SHORT, SoundSource.HOSTILE, 1.5f, 1.0f));
                runtime.schedule(3, token, () -> KennySounds.play(level, position, KennySounds.WHISPER_INTRO, SoundSource.HOSTILE, 1.3f, 0.95f));
                runtime.schedule(4, token, () -> KennySounds.play(level, position, KennySounds.WHISPER_END_ENTER, SoundSource.HOSTILE, 0.9f, 1.0f));
            }
            if (KennyConfig.get().enableSpawnParticles) {
                KennyParticles.spawnBurst(level, entity.getX(), entity.getY(), entity.getZ());
                // Seven visual-only bolts land on a ring 4 to 9 blocks out at the entity's height;
                // a bolt whose creation returns null is skipped.
                for (int i = 0; i < 7; i++) {
                    double angle = level.getRandom().nextDouble() * Math.PI * 2;
                    double radius = 4.0 + level.getRandom().nextDouble() * 5.0;
                    LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
                    if (bolt != null) {
                        bolt.setVisualOnly(true);
                        bolt.setPos(entity.getX() + Math.cos(angle) * radius, entity.getY(), entity.getZ() + Math.sin(angle) * radius);
                        level.addFreshEntity(bolt);
                    }
                }
            }
            if (KennyConfig.get().enableSpawnBlindness) {
                // A squared distance of 1024 is a 32-block radius; seconds are turned into ticks,
                // so a setting of 3 gives 60 ticks of blindness with its particles and icon
                // hidden.
                for (ServerPlayer player : level.getPlayers(candidate -> KennyTargeting.participatingPlayer(candidate) && candidate.distanceToSqr(entity) <= 1024.0)) {
                    player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, KennyConfig.get().spawnBlindnessSeconds * 20, 0, false, false));
                }
            }
    }
    void clearPlayerPresentation(ServerPlayer player) { KennySounds.stopAll(player); }
    void presentVictory(MinecraftServer server) {
        // The reward point is the first Ender Dragon found in the End, else the first End player's
        // position, else one block above the top surface at the world origin column; if the End is
        // not loaded, players get only the message.
        ServerLevel end = server.getLevel(Level.END);
        Vec3 rewardCenter = null;
        if (end != null) {
            for (Entity entity : end.getAllEntities()) if (entity instanceof EnderDragon) {
                rewardCenter = entity.position();
                break;
            }
            if (rewardCenter == null && !end.players().isEmpty()) rewardCenter = end.players().getFirst().position();
            if (rewardCenter == null) {
                int y = end.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
                rewardCenter = new Vec3(0.5, y + 1.0, 0.5);
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The true flag shows the message above the hotbar rather than in chat.
            player.sendSystemMessage(Component.translatable("message.kenny.victory.title"), true);
            if (player.level().dimension().equals(Level.END)) fireworks(player.level(), player.position());
        }
        // Diamonds fall in a ring of up to 10 stacks at radius 3, and netherite in a ring of up to
        // 8 stacks at radius 1.8, 0.6 blocks higher so the two rings do not overlap.
        if (end != null && rewardCenter != null) {
            fireworks(end, rewardCenter);
            dropRing(end, rewardCenter, Items.DIAMOND, KennyConfig.get().victoryDiamondReward, 10, 3.0);
            dropRing(end, rewardCenter.add(0.0, 0.6, 0.0), Items.NETHERITE_INGOT, KennyConfig.get().victoryNetheriteReward, 8, 1.8);
        }
    }
    /**
     * Launches 12 rockets spread 7 blocks either way of the centre on x and z and 2 to 7 blocks
     * above it, each with a random shape out of four and the same colour lists, flight duration 1
     * and trail and twinkle on.
     */
    private void fireworks(ServerLevel level, Vec3 center) {
        for (int i = 0; i < 12; i++) {
            double x = center.x + (level.getRandom().nextDouble() - 0.5) * 14.0;
            double y = center.y + 2.0 + level.getRandom().nextDouble() * 5.0;
            double z = center.z + (level.getRandom().nextDouble() - 0.5) * 14.0;
            ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion.Shape shape = switch (level.getRandom().nextInt(4)) {
                case 0 -> FireworkExplosion.Shape.LARGE_BALL;
                case 1 -> FireworkExplosion.Shape.STAR;
                case 2 -> FireworkExplosion.Shape.CREEPER;
                default -> FireworkExplosion.Shape.BURST;
            };
            FireworkExplosion explosion = new FireworkExplosion(shape, new IntArrayList(new int[]{0x6ce7ff, 0x8a2be2, 0xffffff, 0x00ff88}), new IntArrayList(new int[]{0x2b0057, 0x00ffff}), true, true);
            stack.set(DataComponents.FIREWORKS, new Fireworks(1, java.util.List.of(explosion)));
            level.addFreshEntity(new FireworkRocketEntity(level, stack, x, y, z, true));
        }
    }
    /**
     * A zero or negative total drops nothing; the stack count is first adjusted by KennyRules
     * against the item's max stack size.
     */
    private void dropRing(ServerLevel level, Vec3 center, Item item, int total, int stacks, double radius) {
        if (total <= 0) return;
        ServerPlayer fallback = level.players().isEmpty() ? null : level.players().getFirst();
        stacks = KennyRules.rewardStackCount(total, stacks, new ItemStack(item).getMaxStackSize());
        int remaining = total;
        for (int i = 0; i < stacks; i++) {
            // Splitting the remainder by the stacks left makes the counts sum exactly to total,
            // with larger shares last, e.g. 10 over 3 stacks gives 3, 3, 4.
            int count = remaining / (stacks - i);
            remaining -= count;
            double angle = Math.PI * 2.0 * i / stacks;
            // Items start 7 blocks above the centre with a slight outward and downward drift and
            // cannot be picked up for 40 ticks.
            ItemEntity entity = new ItemEntity(level, center.x + Math.cos(angle) * radius, center.y + 7.0, center.z + Math.sin(angle) * radius, new ItemStack(item, count), Math.cos(angle) * 0.025, -0.04, Math.sin(angle) * 0.025);
            entity.setPickUpDelay(40);
            // If the level rejects the item, a copy goes to the first player in that level; with
            // nobody there the item is lost.
            if (!level.addFreshEntity(entity) && fallback != null) fallback.getInventory().placeItemBackInInventory(entity.getItem().copy());
        }
    }
        /**
         * Tries 96 random points in the End and 48 elsewhere, each at a uniform distance between
         * the configured min and max and a random angle around the player; returns null if none
         * pass.
         */
        private BlockPos safeSpawnPosition(ServerLevel level, ServerPlayer player) {
        KennyConfig config = KennyConfig.get();
        int attempts = level.dimension().equals(Level.END) ? 96 : 48;
        for (int attempt = 0; attempt < attempts; attempt++) {
            double distance = config.spawnMinDistanceFromPlayer + level.getRandom().nextDouble() * (config.spawnMaxDistanceFromPlayer - config.spawnMinDistanceFromPlayer);
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            BlockPos probe = new BlockPos(x, player.getBlockY(), z);
            // Skipping unloaded columns keeps the heightmap and block reads below from touching
            // chunks that are not loaded.
            if (!level.isLoaded(probe)) continue;
            // The Nether gets a vertical scan because the heightmap there would point at its solid
            // roof rather than open floor.
            BlockPos candidate = level.dimension().equals(Level.NETHER)
                    ? netherPosition(level, player, x, z)
                    : new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (candidate != null && safeSpawnAt(level, candidate)) return candidate;
        }
        return null;
    }

    /**
     * Scans top-down from 16 above to 24 below the player, clamped inside the level, and returns
     * the first safe spot; a player at y 64 gives a scan from 80 to 40.
     */
    private BlockPos netherPosition(ServerLevel level, ServerPlayer player, int x, int z) {
        int top = Math.min(level.getMaxY() - 4, player.getBlockY() + 16);
        int bottom = Math.max(level.getMinY() + 3, player.getBlockY() - 24);
        for (int y = top; y >= bottom; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (safeSpawnAt(level, candidate)) return candidate;
        }
        return null;
    }

    /**
     * When the random search fails, probes 8 radii in 16 even directions each, 128 columns, trying
     * heights from 2 below to 4 above the surface.
     */
    private BlockPos safeWatchPosition(ServerLevel level, ServerPlayer player) {
        BlockPos normal = safeSpawnPosition(level, player);
        if (normal != null) return normal;
        BlockPos origin = player.blockPosition();
        int[] radii = {8, 10, 12, 14, 16, 18, 20, 24};
        for (int radius : radii) for (int step = 0; step < 16; step++) {
            double angle = Math.PI * 2.0 * step / 16.0;
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos probe = new BlockPos(x, origin.getY(), z);
            if (!level.isLoaded(probe)) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int dy = -2; dy <= 4; dy++) {
                BlockPos candidate = new BlockPos(x, surface + dy, z);
                if (safeSpawnAt(level, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Requires a full solid, fluid-free floor, three empty and fluid-free blocks from the spot
     * upward, all inside the world border, and then the entity type's own box at the block centre
     * to pass safeEntityBox.
     */
    private boolean safeSpawnAt(ServerLevel level, BlockPos position) {
        if (!withinLevel(level, position) || !level.isLoaded(position) || !level.getWorldBorder().isWithinBounds(position)) return false;
        BlockState floor = level.getBlockState(position.below());
        if (!floor.isSolidRender() || !floor.getFluidState().isEmpty()) return false;
        for (int y = 0; y < 3; y++) {
            BlockPos check = position.above(y);
            if (!level.isLoaded(check) || !level.getWorldBorder().isWithinBounds(check) || !level.getFluidState(check).isEmpty() || !level.getBlockState(check).getCollisionShape(level, check).isEmpty()) return false;
        }
        EntityDimensions dimensions = KennyEntities.KENNY.getDimensions();
        return safeEntityBox(level, dimensions.makeBoundingBox(new Vec3(position.getX() + 0.5, position.getY(), position.getZ() + 0.5)));
    }

    private boolean safeEntityBox(ServerLevel level, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)) return false;
        // Flooring both edges covers every block the box touches; a max edge lying exactly on a
        // block boundary also includes the next block, which errs toward rejecting.
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.floor(box.maxX);
        int minY = (int) Math.floor(box.minY), maxY = (int) Math.floor(box.maxY);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            BlockPos position = new BlockPos(x, y, z);
            if (!withinLevel(level, position) || !level.isLoaded(position) || !level.getFluidState(position).isEmpty() || !level.getBlockState(position).getCollisionShape(level, position).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Both bounds are strict, so with a level from -64 to 319 only y from -61 to 315 passes.
     */
    private boolean withinLevel(ServerLevel level, BlockPos position) {
        return position.getY() > level.getMinY() + 2 && position.getY() < level.getMaxY() - 3;
    }

}
