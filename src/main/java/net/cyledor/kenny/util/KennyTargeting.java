/*
 * Provides stateless checks for whether players or entities can take part or be targeted, plus a
 * facing test between two living entities.
 */
package net.cyledor.kenny.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class KennyTargeting {
    private KennyTargeting() {
    }

    public static boolean participatingPlayer(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isSpectator();
    }

    public static boolean validPlayer(ServerPlayer player) {
        // Adds the creative-mode exclusion on top of the participation check.
        return participatingPlayer(player) && !player.isCreative() && !player.isSpectator();
    }

    public static boolean validTarget(LivingEntity entity) {
        // Null, dead and Ender Dragon entities are never valid; players are valid only outside
        // creative and spectator mode.
        if (entity == null || !entity.isAlive() || entity instanceof EnderDragon) {
            return false;
        }
        if (entity instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return true;
    }

    public static boolean inFront(LivingEntity attacker, LivingEntity target) {
        Vec3 look = attacker.getLookAngle().normalize();
        Vec3 toTarget = target.position().subtract(attacker.position()).normalize();
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them; 0.45 accepts targets within about 63 degrees of the look direction, measured from
        // foot positions in 3D.
        return look.dot(toTarget) >= 0.45;
    }
}
