// Stand-in for DataFixerUpper's Codec: turns a value into Gson's JsonElement and back.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Unlike DataFixerUpper, failures here are thrown as IllegalArgumentException, not returned in a
 * DataResult.
 */
public interface Codec<A> {
    /** Host-facing: the value as JSON. Throws IllegalArgumentException if it can't be written. */
    JsonElement encodeJson(A value);

    /** Host-facing: the value read from JSON. Throws IllegalArgumentException saying what is wrong. */
    A decodeJson(JsonElement json);

    Codec<Integer> INT = of("an int", JsonPrimitive::new, j -> number(j, "an int").intValue());
    Codec<Long> LONG = of("a long", JsonPrimitive::new, j -> number(j, "a long").longValue());
    Codec<Float> FLOAT = of("a float", JsonPrimitive::new, j -> number(j, "a float").floatValue());
    Codec<Double> DOUBLE = of("a double", JsonPrimitive::new, j -> number(j, "a double").doubleValue());
    Codec<Boolean> BOOL = of("a boolean", JsonPrimitive::new, j -> {
        if (j.isJsonPrimitive() && j.getAsJsonPrimitive().isBoolean()) return j.getAsBoolean();
        throw new IllegalArgumentException("Expected a boolean, found " + j);
    });
    Codec<String> STRING = of("a string", JsonPrimitive::new, j -> {
        if (j.isJsonPrimitive() && j.getAsJsonPrimitive().isString()) return j.getAsString();
        throw new IllegalArgumentException("Expected a string, found " + j);
    });

    /** A JSON array of the elements; decodes to an unmodifiable list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return of("a list", list -> {
            JsonArray array = new JsonArray();
            for (A a : list) array.add(element.encodeJson(a));
            return array;
        }, json -> {
            if (!json.isJsonArray()) throw new IllegalArgumentException("Expected a list, found " + json);
            List<A> out = new ArrayList<>();
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                try {
                    out.add(element.decodeJson(array.get(i)));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("[" + i + "]: " + e.getMessage(), e);
                }
            }
            return Collections.unmodifiableList(out);
        });
    }

    /** A JSON object: each key written by {@code keys} (which must give a JSON string), each value by {@code values}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of("a map", map -> {
            JsonObject object = new JsonObject();
            map.forEach((k, v) -> {
                JsonElement key = keys.encodeJson(k);
                if (!key.isJsonPrimitive()) throw new IllegalArgumentException("Map key is not a string: " + key);
                object.add(key.getAsString(), values.encodeJson(v));
            });
            return object;
        }, json -> {
            if (!json.isJsonObject()) throw new IllegalArgumentException("Expected a map, found " + json);
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                try {
                    out.put(keys.decodeJson(new JsonPrimitive(e.getKey())), values.decodeJson(e.getValue()));
                } catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException("\"" + e.getKey() + "\": " + ex.getMessage(), ex);
                }
            }
            return Collections.unmodifiableMap(out);
        });
    }

    /** The same JSON, read as {@code to(a)} and written from {@code from(s)}. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return of("a value", s -> base.encodeJson(from.apply(s)), json -> to.apply(base.decodeJson(json)));
    }

    /** A required field of a record codec (see RecordCodecBuilder). */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    /** A field of a record codec that decodes to {@code defaultValue} when it is missing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }

    private static <A> Codec<A> of(String what, Function<A, JsonElement> encode, Function<JsonElement, A> decode) {
        return new Codec<>() {
            @Override
            public JsonElement encodeJson(A value) {
                if (value == null) throw new IllegalArgumentException("Cannot write null as " + what);
                return encode.apply(value);
            }

            @Override
            public A decodeJson(JsonElement json) {
                if (json == null || json.isJsonNull()) throw new IllegalArgumentException("Expected " + what + ", found null");
                return decode.apply(json);
            }
        };
    }

    private static Number number(JsonElement json, String what) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) return json.getAsNumber();
        throw new IllegalArgumentException("Expected " + what + ", found " + json);
    }
}
