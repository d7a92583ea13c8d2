// Stand-in for Minecraft's TagKey: a named set of ids, read from data/NS/tags/REGISTRY/PATH.json on the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> CONTENTS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the id is in the tag; a missing tag file is an empty tag. */
    public boolean contains(Identifier id) {
        // Each tag loads once from class-path files and is cached for the whole run. The game
        // binds tags from data packs when the registry loads.
        return CONTENTS.computeIfAbsent(this, tag -> tag.load(new HashSet<>())).contains(id);
    }

    /** Reads the tag's values; "#ns:path" entries pull in that tag, {"id": ...} entries count too. */
    private Set<Identifier> load(Set<TagKey<?>> seen) {
        Set<Identifier> result = new HashSet<>();
        if (!seen.add(this)) return result;
        String file = "data/" + location.getNamespace() + "/tags/" + registry.location().getPath() + "/" + location.getPath() + ".json";
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return result;
            for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                String value = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                if (value.startsWith("#")) result.addAll(new TagKey<>(registry, Identifier.parse(value.substring(1))).load(seen));
                else result.add(Identifier.parse(value));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }
}
