/*
 * Points GeckoLib at the geometry, texture and animation resources for the Kenny entity. Every
 * getter ignores its argument and returns a constant, so every instance renders with the same
 * assets.
 */
package net.cyledor.kenny.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;
import net.cyledor.kenny.KennyMod;
import net.cyledor.kenny.entity.KennyEntity;

public class KennyModel extends GeoModel<KennyEntity> {
	/**
	 * The model and animation identifiers share the bare path "kenny". The texture gives its full
	 * path, including the folder and the .png extension.
	 */
	private static final Identifier MODEL = Identifier.fromNamespaceAndPath(KennyMod.MOD_ID, "kenny");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(KennyMod.MOD_ID, "textures/entity/kenny.png");
	private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath(KennyMod.MOD_ID, "kenny");

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return MODEL;
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return TEXTURE;
	}

	@Override
	public Identifier getAnimationResource(KennyEntity animatable) {
		return ANIMATION;
	}
}
