/*
 * Shared GeckoLib animation definitions, built once as constants and reused. One-shot actions play
 * once and then loop the chase animation. Spawn settles into the idle loop, movement states loop
 * directly, and death plays once and holds its final frame.
 */
package net.cyledor.kenny.entity;

import com.geckolib.animation.RawAnimation;

public final class KennyAnimations {
    /**
     * Unlike the action clips, spawn falls back to idle rather than to chase.
     */
    public static final RawAnimation SPAWN = RawAnimation.begin()
            .thenPlay("animation.kenny.spawn")
            .thenLoop("animation.kenny.idle");
    public static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.kenny.idle");
    public static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.kenny.walk");
    public static final RawAnimation CHASE = RawAnimation.begin()
            .thenLoop("animation.kenny.chase");
    public static final RawAnimation SWIM = RawAnimation.begin()
            .thenLoop("animation.kenny.swim");
    /**
     * Returns to the chase loop once the attack clip ends, as the jump, throw and block-breaking
     * actions below also do.
     */
    public static final RawAnimation ATTACK = RawAnimation.begin()
            .thenPlay("animation.kenny.attack")
            .thenLoop("animation.kenny.chase");
    public static final RawAnimation JUMP = RawAnimation.begin()
            .thenPlay("animation.kenny.jump")
            .thenLoop("animation.kenny.chase");
    public static final RawAnimation THROW = RawAnimation.begin()
            .thenPlay("animation.kenny.throw")
            .thenLoop("animation.kenny.chase");
    public static final RawAnimation THROW_TNT = RawAnimation.begin()
            .thenPlay("animation.kenny.throw_tnt")
            .thenLoop("animation.kenny.chase");
    public static final RawAnimation THROW_MOB = RawAnimation.begin()
            .thenPlay("animation.kenny.throw_mob")
            .thenLoop("animation.kenny.chase");
    public static final RawAnimation BREAK_BLOCKS = RawAnimation.begin()
            .thenPlay("animation.kenny.break_blocks")
            .thenLoop("animation.kenny.chase");
    /**
     * It is held rather than looped, so the model stays on the last death frame.
     */
    public static final RawAnimation DEATH = RawAnimation.begin()
            .thenPlayAndHold("animation.kenny.death");

    private KennyAnimations() {
    }
}
