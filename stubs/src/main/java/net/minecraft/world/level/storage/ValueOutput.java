// Stand-in for Minecraft's ValueOutput: the named values an entity writes when saved, kept in a JSON object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;

public final class ValueOutput {
    private final JsonObject json = new JsonObject();

    private ValueOutput() {
    }

    public static ValueOutput createRoot() {
        return new ValueOutput();
    }

    public JsonObject json() {
        return json;
    }

    public void putInt(String key, int value) {
        json.addProperty(key, value);
    }

    public void putBoolean(String key, boolean value) {
        json.addProperty(key, value);
    }

    /** NaN and infinities are kept as text, which plain JSON can hold. */
    public void putDouble(String key, double value) {
        // Unlike Minecraft, which keeps every double a number, non-finite doubles are stored as
        // text here.
        if (Double.isFinite(value)) json.addProperty(key, value);
        else json.addProperty(key, Double.toString(value));
    }

    public void putString(String key, String value) {
        json.addProperty(key, value);
    }
}
