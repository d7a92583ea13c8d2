// Stand-in for Fabric Loader's start-up: reads each fabric.mod.json, loads its mixins, runs its entry points.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Fabric Loader, this stub does no dependency checks or sorting. Mods come from every
 * fabric.mod.json the context class loader finds, in its resource order, and each phase walks that
 * same list: mixins first, then main entry points, then client ones. Entry point names are taken
 * only as class names built by their no-argument constructor, while Fabric also accepts field and
 * method references and other language adapters.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    private ModLoader() {
    }

    public static void load(Path gameDir, boolean client) {
        FabricLoader.start(gameDir);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject mod = read(url.openStream());
                mods.add(mod);
                LOGGER.info("Loading mod {} {} ({})", mod.get("id").getAsString(),
                        mod.has("version") ? mod.get("version").getAsString() : "", url);
            }
            for (JsonObject mod : mods) {
                for (String config : strings(mod, "mixins")) {
                    applyMixins(loader, config, client);
                }
            }
            for (JsonObject mod : mods) {
                int handlers = Event.registered();
                for (String name : strings(mod.getAsJsonObject("entrypoints"), "main")) {
                    ((ModInitializer) create(loader, name)).onInitialize();
                }
                String id = mod.get("id").getAsString();
                LOGGER.info("Mod {} registered {} sound events, {} entity types and {} event handlers", id,
                        count(BuiltInRegistries.SOUND_EVENT, id), count(BuiltInRegistries.ENTITY_TYPE, id),
                        Event.registered() - handlers);
            }
            if (client) {
                for (JsonObject mod : mods) {
                    for (String name : strings(mod.getAsJsonObject("entrypoints"), "client")) {
                        ((ClientModInitializer) create(loader, name)).onInitializeClient();
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("loading the mods failed", e);
        }
    }

    private static void applyMixins(ClassLoader loader, String config, boolean client) throws IOException, ReflectiveOperationException {
        InputStream in = loader.getResourceAsStream(config);
        if (in == null) {
            throw new IOException("mixins config " + config + " is missing");
        }
        JsonObject json = read(in);
        String pkg = json.get("package").getAsString();
        for (String side : List.of("mixins", client ? "client" : "server")) {
            for (String name : strings(json, side)) {
                int handlers = MixinHooks.apply(Class.forName(pkg + "." + name, false, loader));
                LOGGER.info("Mixin {}.{}: {} handler(s)", pkg, name, handlers);
            }
        }
    }

    private static long count(Registry<?> registry, String namespace) {
        return registry.keySet().stream().filter(key -> key.getNamespace().equals(namespace)).count();
    }

    private static Object create(ClassLoader loader, String name) throws ReflectiveOperationException {
        return Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        // Only plain string entries are read. An object entry, which Fabric allows for entry
        // points and mixin configs, makes getAsString throw.
        if (json != null && json.get(key) instanceof JsonArray array) {
            for (JsonElement e : array) {
                out.add(e.getAsString());
            }
        }
        return out;
    }
}
