// Stand-in for Minecraft's client: checks sound events against sounds.json and renders a frame per tick.
package net.minecraft.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class Minecraft {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(Thread.currentThread().getContextClassLoader());

    public Minecraft() {
        Map<String, JsonObject> soundFiles = new HashMap<>();
        for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
            // The stand-in has no vanilla assets, so only the mods' own sounds can be checked.
            if (!id.getNamespace().equals("minecraft")
                    && !soundFiles.computeIfAbsent(id.getNamespace(), this::sounds).has(id.getPath())) {
                MinecraftServer.log("[client] error: missing sound for event " + id);
            }
        }
    }

    private JsonObject sounds(String namespace) {
        try (InputStream in = context.resources().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One frame: every entity whose type has a registered renderer is rendered (the host calls it once per tick). */
    public void renderFrame(Iterable<? extends Entity> entities) {
        for (Entity entity : entities) {
            EntityRenderer<Entity> renderer = renderer(entity.getType());
            if (renderer != null) {
                renderer.render(entity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private EntityRenderer<Entity> renderer(EntityType<?> type) {
        // Renderers are built lazily, the first time an entity of the type is drawn, rather than
        // all at once on a resource reload as in Minecraft. A type without a provider is looked up
        // again on every frame, since computeIfAbsent stores no null.
        return (EntityRenderer<Entity>) renderers.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> provider = EntityRendererRegistry.get(t);
            if (provider == null) {
                return null;
            }
            EntityRenderer<?> renderer = provider.create(context);
            MinecraftServer.log("[client] built renderer " + renderer.getClass().getSimpleName() + " for " + BuiltInRegistries.ENTITY_TYPE.getKey(t));
            return renderer;
        });
    }
}
