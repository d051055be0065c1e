// Stand-in for Minecraft's CompoundTag: named values (the mod's through CustomData; commands' SNBT through TagParser).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * Only an int counts here; Minecraft also reads other numbers, such as the byte 5b, as ints.
     */
    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Integer i ? i : fallback;
    }

    /**
     * Only a Boolean counts here; Minecraft keeps booleans as bytes and reads any number, nonzero
     * as true.
     */
    public boolean getBooleanOr(String key, boolean fallback) {
        return values.get(key) instanceof Boolean b ? b : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    /** Host-facing: a value read by TagParser: a number, Boolean, String, CompoundTag, List or int[]. */
    void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public Optional<int[]> getIntArray(String key) {
        return values.get(key) instanceof int[] a ? Optional.of(a) : Optional.empty();
    }

    public List<?> getListOrEmpty(String key) {
        return values.get(key) instanceof List<?> l ? l : List.of();
    }

    /** Takes in {@code other}'s values: a compound merges into the compound here, anything else replaces. */
    public CompoundTag merge(CompoundTag other) {
        other.values.forEach((k, v) -> {
            // Other values go in as they are, where Minecraft copies each, so an int array ends up
            // shared.
            if (v instanceof CompoundTag c && values.get(k) instanceof CompoundTag here) here.merge(c);
            else values.put(k, v instanceof CompoundTag c ? c.copy() : v);
        });
        return this;
    }

    public CompoundTag copy() {
        return new CompoundTag().merge(this);
    }

    /** Host-facing: the values as a JSON object, for saving stacks. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        values.forEach((k, v) -> o.add(k, v instanceof Integer i ? new JsonPrimitive(i)
                : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive((String) v)));
        return o;
    }

    /** Host-facing: reads back what {@link #toJson()} wrote. */
    public static CompoundTag fromJson(JsonObject o) {
        CompoundTag t = new CompoundTag();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonPrimitive p = e.getValue().getAsJsonPrimitive();
            if (p.isBoolean()) t.putBoolean(e.getKey(), p.getAsBoolean());
            else if (p.isNumber()) t.putInt(e.getKey(), p.getAsInt());
            else t.putString(e.getKey(), p.getAsString());
        }
        return t;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
