/*
 * GeckoLib entity renderer for Kenny. It draws the entity with KennyModel and sets the ground
 * shadow size.
 */
package net.cyledor.kenny.client.renderer;

import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.cyledor.kenny.client.model.KennyModel;
import net.cyledor.kenny.entity.KennyEntity;

public class KennyRenderer extends GeoEntityRenderer<KennyEntity, LivingEntityRenderState> {
	public KennyRenderer(EntityRendererProvider.Context context) {
		super(context, new KennyModel());
		// A shadow radius of 0.7 is close to half of the 0.8-wide hitbox.
		this.shadowRadius = 0.7F;
	}
}
