// Stand-in for Minecraft's ValueInput: the named values an entity reads when loaded, from a JSON object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

public final class ValueInput {
    private final JsonObject json;

    private ValueInput(JsonObject json) {
        this.json = json;
    }

    public static ValueInput of(JsonObject json) {
        return new ValueInput(json);
    }

    public int getIntOr(String key, int fallback) {
        return read(key, fallback, JsonPrimitive::getAsInt);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return read(key, fallback, p -> p.isBoolean() ? p.getAsBoolean() : fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return read(key, fallback, JsonPrimitive::getAsDouble);
    }

    public String getStringOr(String key, String fallback) {
        return read(key, fallback, JsonPrimitive::getAsString);
    }

    /** A missing or unreadable value gives the fallback. */
    private <T> T read(String key, T fallback, Function<JsonPrimitive, T> get) {
        try {
            // Reads a JSON object here; Minecraft's ValueInput is an interface over NBT.
            return json.get(key) instanceof JsonPrimitive p ? get.apply(p) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
