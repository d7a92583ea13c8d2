// Stand-in for DataFixerUpper's Codec: turns a value into a JSON tree and back.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Codec<A> {
    public static final Codec<Boolean> BOOL = primitive("a boolean", JsonPrimitive::isBoolean, JsonPrimitive::getAsBoolean, JsonPrimitive::new);
    /**
     * A fractional or out-of-range number, such as 1.5, is an error in this stub. DataFixerUpper's
     * INT reads it through intValue, so 1.5 gives 1; LONG below differs from DataFixerUpper in the
     * same way.
     */
    public static final Codec<Integer> INT = primitive("an int", JsonPrimitive::isNumber, p -> p.getAsBigDecimal().intValueExact(), JsonPrimitive::new);
    public static final Codec<Long> LONG = primitive("a long", JsonPrimitive::isNumber, p -> p.getAsBigDecimal().longValueExact(), JsonPrimitive::new);
    public static final Codec<String> STRING = primitive("a string", JsonPrimitive::isString, JsonPrimitive::getAsString, JsonPrimitive::new);

    private final Function<A, JsonElement> encoder;
    private final BiFunction<JsonElement, List<String>, A> decoder;

    public Codec(Function<A, JsonElement> encoder, BiFunction<JsonElement, List<String>, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public JsonElement encode(A value) {
        return encoder.apply(value);
    }

    /** Adds each problem to errors and returns what could still be read (null when nothing could). */
    public A decode(JsonElement json, List<String> errors) {
        return decoder.apply(json, errors);
    }

    public MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, true, null);
    }

    public MapCodec<A> optionalFieldOf(String name, A fallback) {
        return new MapCodec<>(name, this, false, fallback);
    }

    /** A JSON object; keys are written through the key codec as strings, in sorted order. */
    public static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        // Keys are written in sorted order here, whereas DataFixerUpper writes them in the map's
        // own iteration order.
        return new Codec<>(map -> {
            Map<String, JsonElement> sorted = new TreeMap<>();
            map.forEach((k, v) -> sorted.put(keys.encode(k).getAsString(), values.encode(v)));
            JsonObject json = new JsonObject();
            sorted.forEach(json::add);
            return json;
        }, (json, errors) -> {
            if (!(json instanceof JsonObject object)) {
                errors.add("Not a map: " + json);
                return null;
            }
            Map<K, V> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                List<String> own = new ArrayList<>();
                K key = keys.decode(new JsonPrimitive(entry.getKey()), own);
                V value = values.decode(entry.getValue(), own);
                if (own.isEmpty()) map.put(key, value);
                else own.forEach(e -> errors.add(entry.getKey() + ": " + e));
            }
            return map;
        });
    }

    private static <A> Codec<A> primitive(String kind, Predicate<JsonPrimitive> is, Function<JsonPrimitive, A> read,
                                          Function<A, JsonElement> write) {
        return new Codec<>(write, (json, errors) -> {
            try {
                if (json instanceof JsonPrimitive p && is.test(p)) return read.apply(p);
            } catch (ArithmeticException ignored) {
            }
            errors.add("Not " + kind + ": " + json);
            return null;
        });
    }
}
