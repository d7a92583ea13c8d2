// Stand-in for GeckoLib's AnimationTest: one frame's question to a controller's handler, and its answer.
package com.geckolib.animation.state;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

public final class AnimationTest<T> {
    private final boolean moving;
    private RawAnimation animation;

    public AnimationTest(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }

    public RawAnimation animation() {
        return animation;
    }
}
