/*
 * Spawns server-side particle effects around entities and players, each effect turned on or off by
 * a flag read fresh from KennyConfig on every call. Each effect is a fixed sequence of
 * ServerLevel.sendParticles calls, where the arguments after the position are count, x/y/z spread
 * and speed. Only the spawn burst scales with a configured multiplier, and only the ambient effect
 * takes its count from config. The anomaly effect works out its positions from the player's
 * horizontal facing.
 */
package net.cyledor.kenny.util;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;

public final class KennyParticles {
    private KennyParticles() {
    }

    public static void spawnBurst(ServerLevel level, double x, double y, double z) {
        KennyConfig cfg = KennyConfig.get();
        if (!cfg.enableSpawnParticles) {
            return;
        }
        // The multiplier is clamped to at least 1, so zero or negative config values still give
        // the base counts; for example, a multiplier of 3 turns the first SOUL layer into 90
        // particles.
        int mult = Math.max(1, cfg.spawnParticleMultiplier);

        // Layers are stacked at different heights and spreads to form a column roughly 2.5 blocks
        // tall above the given point.
        level.sendParticles(ParticleTypes.SOUL, x, y + 1.0, z, 30 * mult, 1.0, 1.8, 1.0, 0.04);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y + 0.3, z, 14 * mult, 0.8, 0.6, 0.8, 0.03);
        level.sendParticles(ParticleTypes.SMOKE, x, y + 0.8, z, 20 * mult, 0.9, 1.3, 0.9, 0.03);
        level.sendParticles(ParticleTypes.SMOKE, x, y + 1.9, z, 18 * mult, 1.2, 1.0, 1.2, 0.015);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.4, z, 10 * mult, 0.9, 0.5, 0.9, 0.012);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y + 1.0, z, 22 * mult, 0.8, 1.5, 0.8, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y + 2.4, z, 12 * mult, 0.65, 0.7, 0.65, 0.035);
        level.sendParticles(ParticleTypes.SCULK_SOUL, x, y + 1.4, z, 12 * mult, 0.75, 0.9, 0.75, 0.018);
        level.sendParticles(ParticleTypes.SCULK_SOUL, x, y + 2.6, z, 4 * mult, 0.35, 0.35, 0.35, 0.01);
    }

    public static void ambient(ServerLevel level, Entity entity) {
        KennyConfig cfg = KennyConfig.get();
        if (!cfg.enableAmbientSoulParticles) {
            return;
        }
        // The count comes straight from config, and the height is 55% of the bounding box, so an
        // entity 1.8 blocks tall gets particles about 0.99 above its feet.
        level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(),
            cfg.ambientSoulParticleCount, 0.35, 0.8, 0.35, 0.01);
    }

    public static void headSoul(ServerLevel level, Entity entity) {
        if (!KennyConfig.get().enableAmbientSoulParticles) {
            return;
        }
        level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() + 0.1, entity.getZ(),
            3, 0.28, 0.2, 0.28, 0.008);
        // The extra SCULK_SOUL appears only on ticks where the entity's tick count is a multiple
        // of 40, so repeated calls add it sparsely.
        if ((entity.tickCount % 40) == 0) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.92, entity.getZ(),
                1, 0.2, 0.15, 0.2, 0.004);
        }
    }

    public static void anomalyBehindPlayer(ServerLevel level, Player player) {
        if (!KennyConfig.get().enableAnomalyParticles) {
            return;
        }
        Vec3 look = player.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
        // normalized meaningfully, so it falls back to +Z.
        if (flatLook.lengthSqr() < 0.001) {
            flatLook = new Vec3(0.0, 0.0, 1.0);
        }
        flatLook = flatLook.normalize();
        // Rotating the flat direction 90 degrees in the horizontal plane gives a sideways unit
        // vector; for example, (0,0,1) becomes (-1,0,0).
        Vec3 left = new Vec3(-flatLook.z, 0.0, flatLook.x);

        // A point behind the player, with two side points spread sideways from it.
        Vec3 base = player.position().subtract(flatLook.scale(2.2)).add(0.0, 1.2, 0.0);
        // The two side points sit 1.15 blocks to either side of the base, 2.3 blocks apart, while
        // the base itself is 2.2 blocks behind and 1.2 above the feet.
        Vec3 a = base.add(left.scale(1.15));
        Vec3 b = base.subtract(left.scale(1.15));

        level.sendParticles(ParticleTypes.SOUL, a.x, a.y, a.z, 5, 0.25, 0.35, 0.25, 0.01);
        level.sendParticles(ParticleTypes.SOUL, b.x, b.y, b.z, 5, 0.25, 0.35, 0.25, 0.01);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, base.x, base.y - 0.35, base.z, 3, 0.35, 0.12, 0.35, 0.006);
        level.sendParticles(ParticleTypes.SCULK_SOUL, base.x, base.y + 0.2, base.z, 4, 0.5, 0.3, 0.5, 0.007);

        level.sendParticles(ParticleTypes.SMOKE, a.x, a.y - 0.1, a.z, 7, 0.25, 0.3, 0.25, 0.005);
        level.sendParticles(ParticleTypes.SMOKE, b.x, b.y - 0.1, b.z, 7, 0.25, 0.3, 0.25, 0.005);
        level.sendParticles(ParticleTypes.SMOKE, base.x, base.y, base.z, 10, 0.55, 0.35, 0.55, 0.004);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, base.x, base.y + 0.1, base.z, 5, 0.45, 0.25, 0.45, 0.02);
    }

    /**
     * This uses the spawn particle flag, but its counts are fixed and ignore the multiplier.
     */
    public static void vanish(ServerLevel level, Entity entity) {
        if (!KennyConfig.get().enableSpawnParticles) {
            return;
        }
        // Cloudy dissolve effect.
        level.sendParticles(ParticleTypes.SMOKE, entity.getX(), entity.getY() + 1.0, entity.getZ(), 30, 0.8, 1.2, 0.8, 0.03);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, entity.getX(), entity.getY() + 1.0, entity.getZ(), 24, 0.8, 1.2, 0.8, 0.04);
        level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + 1.0, entity.getZ(), 18, 0.7, 1.1, 0.7, 0.02);
    }
}
