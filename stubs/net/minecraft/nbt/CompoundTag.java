// Stand-in for Minecraft's CompoundTag: named int/boolean/string values (the mod reaches it only through CustomData).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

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

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Integer i ? i : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return values.get(key) instanceof Boolean b ? b : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        c.values.putAll(values);
        return c;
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
