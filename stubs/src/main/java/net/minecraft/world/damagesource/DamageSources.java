// Stand-in for Minecraft's DamageSources: makes the damage sources the game deals.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    private static DamageSource source(ResourceKey<DamageType> type, Entity direct, Entity causing) {
        return new DamageSource(type, direct, causing);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL, null, null);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    /** An explosion of the source (e.g. TNT) set off by the causer; a player causer makes it a player explosion. */
    public DamageSource explosion(Entity source, Entity causer) {
        return source(causer instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, source, causer);
    }

    public DamageSource lightningBolt() {
        return source(DamageTypes.LIGHTNING_BOLT, null, null);
    }

    public DamageSource fireball(Entity fireball, Entity owner) {
        // A null owner still gives the fireball type here. The game uses its unattributed fireball
        // type then.
        return source(DamageTypes.FIREBALL, fireball, owner);
    }

    public DamageSource fireworks(Entity firework, Entity owner) {
        return source(DamageTypes.FIREWORKS, firework, owner);
    }

    /** Magic from a thrown thing (the dragon's fireball cloud) owned by the owner. */
    public DamageSource indirectMagic(Entity source, Entity owner) {
        return source(DamageTypes.INDIRECT_MAGIC, source, owner);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE, null, null);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN, null, null);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD, null, null);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL, null, null);
    }
}
