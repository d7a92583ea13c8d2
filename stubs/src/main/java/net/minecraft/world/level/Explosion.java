// Stand-in for Minecraft's Explosion: breaks the blocks within its radius and hurts and pushes the entities within twice it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final ServerLevel level;
    private final Entity source, causer;
    private final Vec3 center;
    private final float radius;

    /** The source is what exploded (e.g. TNT), the causer who set it off (may be null). */
    public Explosion(ServerLevel level, Entity source, Entity causer, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.causer = causer;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Every block but bedrock within the radius turns to air. Entities within twice the radius that do not
     * ignore explosions take 1 + 7r(i + i^2) damage and are pushed away by i, where i falls from 1 at the
     * centre to 0 at twice the radius.
     */
    public void explode() {
        int broken = 0, hit = 0;
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center.x, center.y, center.z);
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = c.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Blocks vanish without drops and regardless of blast resistance, only bedrock
                    // surviving, unlike Minecraft.
                    if (x * x + y * y + z * z > radius * radius || state.isAir() || state.is(Blocks.BEDROCK)) continue;
                    if (level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) broken++;
                }
        double reach = radius * 2;
        for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(center, center).inflate(reach), Entity::isAlive)) {
            double distance = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (distance > 1 || entity.ignoreExplosion(this)) continue;
            // Unlike Minecraft, walls between the entity and the centre do not lessen the impact.
            double impact = 1 - distance;
            if (entity.hurtServer(level, level.damageSources().explosion(source, causer), (float) (1 + 7 * radius * (impact + impact * impact)))) hit++;
            Vec3 away = entity.position().subtract(center);
            Vec3 push = away.lengthSqr() > 1e-6 ? away.normalize().scale(impact) : Vec3.ZERO;
            entity.push(push.x, push.y, push.z);
            entity.hurtMarked = true;
        }
        MinecraftServer.log(String.format("[explosion] at %.1f %.1f %.1f in %s: %d blocks broken, %d entities hurt", center.x, center.y, center.z,
                level.dimension().location(), broken, hit));
    }
}
