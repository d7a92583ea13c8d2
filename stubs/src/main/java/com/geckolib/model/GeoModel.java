// Stand-in for GeckoLib's GeoModel: names the model, texture and animation file of an animatable.
package com.geckolib.model;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.renderer.base.GeoRenderState;
import net.minecraft.resources.Identifier;

public abstract class GeoModel<T extends GeoEntity> {
    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);
}
