/*
 * Rewrites the integer that class_1799's method_7936 returns, passing it with the instance to
 * KennyRewards.supplyArmorMaxDamage.
 */
package net.cyledor.kenny.mixin;

import net.minecraft.class_1799;
import net.cyledor.kenny.item.KennyRewards;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
abstract class ItemStackMixin {
    @Inject(method = "method_7936", at = @At("RETURN"), cancellable = true)
    private void kenny$scaleSupplyArmorDurability(CallbackInfoReturnable<Integer> callback) {
        // Casting through Object compiles because the mixin class is not a class_1799 subtype; at
        // runtime this is the target instance.
        callback.setReturnValue(KennyRewards.supplyArmorMaxDamage((class_1799)(Object)this, callback.getReturnValue()));
    }
}
