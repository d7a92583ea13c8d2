// Stand-in for DataFixerUpper's MapCodec: one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final boolean required;
    private final A fallback;

    MapCodec(String name, Codec<A> codec, boolean required, A fallback) {
        this.name = name;
        this.codec = codec;
        this.required = required;
        this.fallback = fallback;
    }

    /** A missing or unreadable value becomes the given one. */
    public MapCodec<A> orElse(A value) {
        return new MapCodec<>(name, codec, false, value);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public void encode(A value, JsonObject into) {
        if (value != null) into.add(name, codec.encode(value));
    }

    /** A missing field is an error only when required; problems are reported and what was read is kept. */
    public A decode(JsonObject from, List<String> errors) {
        JsonElement json = from.get(name);
        if (json == null || json.isJsonNull()) {
            if (required) errors.add("No key " + name);
            return fallback;
        }
        List<String> own = new ArrayList<>();
        A value = codec.decode(json, own);
        own.forEach(e -> errors.add(name + ": " + e));
        return value == null ? fallback : value;
    }
}
