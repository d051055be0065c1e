// Stand-in for DataFixerUpper's MapCodec: one named field of a JSON object, required or with a default.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final boolean optional;
    private final A defaultValue;

    MapCodec(String name, Codec<A> codec, boolean optional, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    /** This field of a record, read from the record with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>((o, json) -> encode(getter.apply(o), json), this::decode);
    }

    /** Writes the field into {@code into} (an optional field that is null is left out). */
    private void encode(A value, JsonObject into) {
        // Only a null value is left out. A value equal to the default is still written, while DFU
        // leaves that out.
        if (value == null) {
            if (optional) return;
            throw new IllegalArgumentException("Required field \"" + name + "\" is null");
        }
        try {
            into.add(name, codec.encodeJson(value));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("\"" + name + "\": " + e.getMessage(), e);
        }
    }

    /** Reads the field from {@code from}: a missing optional field gives its default, a missing required one throws. */
    private A decode(JsonObject from) {
        JsonElement json = from.get(name);
        if (json == null || json.isJsonNull()) {
            if (optional) return defaultValue;
            throw new IllegalArgumentException("Missing required field \"" + name + "\"");
        }
        try {
            return codec.decodeJson(json);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("\"" + name + "\": " + e.getMessage(), e);
        }
    }
}
