/*
 * Creates a Totem of Undying tagged with a custom-data marker, recognises it, and applies effects
 * while a player holds one in either hand. tick gates each effect on player.tickCount modulo an
 * interval, so it must be called on every tick for those ticks to be hit. The effects are speed,
 * pushing nearby mobs away, healing, regeneration and blindness. Config is re-read on each tick.
 */
package net.cyledor.kenny.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;

public final class KennyTotems {
    /**
     * isKennyTotem checks this key, so an unmarked totem grants no effects.
     */
    private static final String MARKER = "kenny_totem";

    private KennyTotems() {}

    public static ItemStack create() {
        ItemStack stack = new ItemStack(Items.TOTEM_OF_UNDYING, 1);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("item.kenny.kenny_totem"));
        CompoundTag data = new CompoundTag();
        data.putBoolean(MARKER, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    public static boolean isKennyTotem(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.TOTEM_OF_UNDYING)
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr(MARKER, false);
    }

    public static void tick(ServerPlayer player) {
        ItemStack main = player.getItemBySlot(EquipmentSlot.MAINHAND);
        ItemStack off = player.getItemBySlot(EquipmentSlot.OFFHAND);
        // Nothing applies unless a marked totem is in the main hand or off hand.
        if (!isKennyTotem(main) && !isKennyTotem(off)) return;

        KennyConfig cfg = KennyConfig.get();
        // A 60-tick effect is renewed every 40 ticks, so it overlaps by 20 ticks and does not
        // lapse.
        if (cfg.enableTotemSpeed && player.tickCount % 40 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, cfg.totemSpeedAmplifier, false, false));
        }
        // Skipped in the End; it runs every 10 ticks and ignores KennyEntity mobs.
        if (cfg.enableTotemMobFear && !player.level().dimension().equals(Level.END) && player.tickCount % 10 == 0) {
            List<Mob> nearby = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(cfg.totemMobFearRadius),
                    mob -> mob.isAlive() && !(mob instanceof KennyEntity));
            // At most 32 mobs are handled in each pass.
            for (int i = 0; i < Math.min(32, nearby.size()); i++) {
                Mob mob = nearby.get(i);
                Vec3 away = mob.position().subtract(player.position());
                // A mob almost on top of the player would give a near-zero vector to normalize, so
                // it is pushed along +X instead.
                if (away.horizontalDistanceSqr() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
                Vec3 push = away.normalize().scale(0.38D);
                // The walk goal is radius plus 8 blocks beyond the mob's position; a radius of 8
                // sends it 16 blocks further out.
                away = away.normalize().scale(cfg.totemMobFearRadius + 8.0D);
                mob.setTarget(null);
                mob.setDeltaMovement(mob.getDeltaMovement().add(push.x, 0.08D, push.z));
                // Flags the mob so the changed velocity is sent to clients.
                mob.hurtMarked = true;
                mob.getNavigation().moveTo(mob.getX() + away.x, mob.getY(), mob.getZ() + away.z, 1.6D);
            }
        }
        // Math.max(1, ...) avoids a modulo by zero, so an interval of 0 heals every tick; 5
        // seconds means every 100 ticks.
        if (player.tickCount % Math.max(1, cfg.kennyTotemHealIntervalSeconds * 20) == 0) player.heal((float) cfg.kennyTotemHealAmount);
        if (cfg.enableTotemRegeneration && player.tickCount % Math.max(1, cfg.totemRegenerationIntervalSeconds * 20) == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, cfg.totemRegenerationDurationSeconds * 20, cfg.totemRegenerationAmplifier, false, false));
        }
        if (player.tickCount % Math.max(1, cfg.kennyTotemBlindnessIntervalSeconds * 20) == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, cfg.kennyTotemBlindnessDurationSeconds * 20, 0, false, false));
        }
    }
}
