/*
 * Hooks two Kenny behaviours into the server-side player. After vanilla's own tick work, each tick
 * hands the player to KennyTotems. At the start of hurtServer, the incoming damage amount is
 * replaced by whatever KennyRewards returns for that player and damage source.
 */
package net.cyledor.kenny.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.cyledor.kenny.item.KennyRewards;
import net.cyledor.kenny.item.KennyTotems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {
    /**
     * TAIL runs after the rest of the vanilla tick, so the totem logic sees the player's state as
     * updated for this tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void kenny$tickHeldTotem(CallbackInfo callback) {
        KennyTotems.tick((ServerPlayer) (Object) this);
    }

    /**
     * HEAD of the player's damage path: supply armor cuts a hit from Kenny before the player takes it.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float kenny$reduceKennyDamage(float amount, ServerLevel level, DamageSource source) {
        // The cast through Object is needed because the mixin class is not a ServerPlayer at
        // compile time. At runtime, this is the player, and the returned float becomes the amount
        // the rest of hurtServer uses.
        return KennyRewards.reduceKennyDamage((ServerPlayer) (Object) this, source, amount);
    }
}
