// Stand-in for Minecraft's ParticleTypes: the particle types the mod sends.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = type("end_rod");
    public static final SimpleParticleType LARGE_SMOKE = type("large_smoke");
    public static final SimpleParticleType REVERSE_PORTAL = type("reverse_portal");
    public static final SimpleParticleType SCULK_SOUL = type("sculk_soul");
    public static final SimpleParticleType SMOKE = type("smoke");
    public static final SimpleParticleType SOUL = type("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = type("soul_fire_flame");
    public static final SimpleParticleType TOTEM_OF_UNDYING = type("totem_of_undying");

    private ParticleTypes() {
    }

    /**
     * Builds an unregistered type under the minecraft id, whereas Minecraft registers each one in
     * its particle type registry.
     */
    private static SimpleParticleType type(String path) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(path));
    }
}
