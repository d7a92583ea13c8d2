// Stand-in for Minecraft's MobEffects: the registered effects the mod gives.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only five effects are registered here, while Minecraft registers every vanilla effect in this
 * class.
 */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> NAUSEA = register("nausea");
    public static final Holder<MobEffect> DARKNESS = register("darkness");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String path) {
        return BuiltInRegistries.MOB_EFFECT.registerForHolder(Identifier.withDefaultNamespace(path), new MobEffect());
    }
}
