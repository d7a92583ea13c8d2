// Stand-in for GeckoLib's RawAnimation: a sequence of named animations, each played once, looped or held.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    public enum Loop { ONCE, LOOP, HOLD }

    public record Stage(String name, Loop loop) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String name) {
        // Always ONCE here, while GeckoLib follows the file's loop setting.
        return then(name, Loop.ONCE);
    }

    public RawAnimation thenLoop(String name) {
        return then(name, Loop.LOOP);
    }

    public RawAnimation thenPlayAndHold(String name) {
        return then(name, Loop.HOLD);
    }

    private RawAnimation then(String name, Loop loop) {
        stages.add(new Stage(name, loop));
        return this;
    }

    public List<Stage> stages() {
        return stages;
    }
}
