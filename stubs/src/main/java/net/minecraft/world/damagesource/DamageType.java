// Stand-in for Minecraft's DamageType: a kind of damage; here only its key (DamageTypes) is used.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
