// Stand-in for Minecraft's LivingEntityRenderState: what a frame knows of a living entity.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.renderer.base.GeoRenderState;

public class LivingEntityRenderState implements GeoRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
}
