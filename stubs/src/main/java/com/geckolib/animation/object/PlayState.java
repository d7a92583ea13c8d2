// Stand-in for GeckoLib's PlayState: what a controller's handler answers for this frame.
package com.geckolib.animation.object;

public enum PlayState {
    /**
     * Only CONTINUE exists here; GeckoLib also has STOP.
     */
    CONTINUE
}
