// Stand-in for GeckoLib's GeoEntityRenderer: loads a GeoModel's files and runs the animation controllers.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.AnimationController;
import com.geckolib.model.GeoModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoEntity, R extends LivingEntityRenderState> extends EntityRenderer<T> {
    private final GeoModel<T> model;
    private final ClassLoader resources;
    private final Map<String, Optional<JsonObject>> files = new HashMap<>();
    private final Set<String> reported = new HashSet<>();
    private final Map<AnimationController<?>, String> playing = new WeakHashMap<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        this.model = model;
        this.resources = context.resources();
    }

    /**
     * Nothing is drawn here, unlike GeckoLib, which renders the model's bones with the texture.
     * This stub only checks that the model, texture and animation files load, and logs which
     * animation each controller plays when that changes.
     */
    @Override
    public void render(T entity) {
        LivingEntityRenderState state = new LivingEntityRenderState();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount;
        JsonObject geo = json("geckolib/models/", model.getModelResource(state), ".geo.json");
        if (geo != null && !(geo.get("minecraft:geometry") instanceof JsonArray geometry && !geometry.isEmpty())) {
            report("model file has no minecraft:geometry: " + model.getModelResource(state));
        }
        Identifier texture = model.getTextureResource(state);
        if (resources.getResource("assets/" + texture.getNamespace() + "/" + texture.getPath()) == null) {
            report("missing texture " + texture);
        } else if (reported.add("texture " + texture)) {
            MinecraftServer.log("[render] texture " + texture);
        }
        Identifier animationId = model.getAnimationResource(entity);
        JsonObject animationFile = json("geckolib/animations/", animationId, ".animation.json");
        Map<String, Double> lengths = new HashMap<>();
        if (animationFile != null && animationFile.get("animations") instanceof JsonObject animations) {
            for (Map.Entry<String, JsonElement> e : animations.entrySet()) {
                JsonElement length = e.getValue().getAsJsonObject().get("animation_length");
                // An animation with no animation_length counts as 0 seconds long here, so a
                // played-once stage is skipped at once. GeckoLib instead works the length out from
                // the animation's keyframes.
                lengths.put(e.getKey(), length == null ? 0.0 : length.getAsDouble());
            }
        }
        boolean moving = entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-7;
        for (AnimationController<?> controller : entity.getAnimatableInstanceCache().manager().controllers()) {
            String now = controller.process(moving, state.ageInTicks, lengths,
                    missing -> report("animation " + missing + " is not in " + animationId));
            if (now != null && !now.equals(playing.put(controller, now))) {
                MinecraftServer.log("[render] " + entity.getClass().getSimpleName() + " " + entity.getUUID().toString().substring(0, 8)
                        + " at " + Math.round(state.x) + " " + Math.round(state.y) + " " + Math.round(state.z)
                        + ": controller " + controller.name() + " plays " + now);
            }
        }
    }

    private JsonObject json(String folder, Identifier id, String suffix) {
        String path = "assets/" + id.getNamespace() + "/" + folder + id.getPath() + suffix;
        return files.computeIfAbsent(path, p -> {
            try (InputStream in = resources.getResourceAsStream(p)) {
                if (in == null) {
                    report("missing resource " + p);
                    return Optional.empty();
                }
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                MinecraftServer.log("[render] loaded " + p);
                return Optional.of(json);
            } catch (IOException | RuntimeException e) {
                report("unreadable resource " + p + ": " + e.getMessage());
                return Optional.empty();
            }
        }).orElse(null);
    }

    private void report(String problem) {
        if (reported.add(problem)) {
            MinecraftServer.log("[render] error: " + problem);
        }
    }
}
