// Stand-in for GeckoLib's AnimatableManager: the animation controllers an animatable registered.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.AnimationController;
import java.util.ArrayList;
import java.util.List;

public final class AnimatableManager {
    private final List<AnimationController<?>> controllers = new ArrayList<>();

    public AnimatableManager(GeoEntity animatable) {
        animatable.registerControllers(controllers::add);
    }

    public List<AnimationController<?>> controllers() {
        return controllers;
    }

    @FunctionalInterface
    public interface ControllerRegistrar {
        void add(AnimationController<?> controller);
    }
}
