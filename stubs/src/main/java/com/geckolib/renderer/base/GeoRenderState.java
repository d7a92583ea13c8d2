// Stand-in for GeckoLib's GeoRenderState: the render state a GeoModel is asked about.
package com.geckolib.renderer.base;

public interface GeoRenderState {
}
