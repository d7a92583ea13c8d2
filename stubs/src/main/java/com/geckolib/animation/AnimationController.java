// Stand-in for GeckoLib's AnimationController: picks an animation each frame and keeps time in it.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import java.util.Map;
import java.util.function.Consumer;

public final class AnimationController<T extends GeoEntity> {
    @FunctionalInterface
    public interface StateHandler<T extends GeoEntity> {
        PlayState handle(AnimationTest<T> test);
    }

    private final String name;
    private final int transitionTicks;
    private final StateHandler<T> handler;
    private RawAnimation current;
    private double startTick;

    public AnimationController(String name, int transitionTicks, StateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String name() {
        return name;
    }

    /**
     * Runs one frame: `lengths` holds the animation file's animations (length in seconds). Returns the
     * animation playing now, or null; an animation the file lacks goes to `missing`.
     */
    public String process(boolean moving, double tick, Map<String, Double> lengths, Consumer<String> missing) {
        AnimationTest<T> test = new AnimationTest<>(moving);
        handler.handle(test);
        if (test.animation() != current) {
            current = test.animation();
            // Nothing is blended during the transition here. The new animation's clock simply
            // starts transitionTicks later.
            startTick = tick + transitionTicks;
        }
        if (current == null) {
            return null;
        }
        double time = Math.max(0, tick - startTick) / 20.0;
        for (RawAnimation.Stage stage : current.stages()) {
            Double length = lengths.get(stage.name());
            if (length == null) {
                missing.accept(stage.name());
                return null;
            }
            if (stage.loop() != RawAnimation.Loop.ONCE || time < length) {
                return stage.name();
            }
            time -= length;
        }
        return null;
    }
}
