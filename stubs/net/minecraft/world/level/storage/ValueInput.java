// Stand-in for Minecraft's ValueInput: a keyed store a block entity reads its fields from (JSON underneath).
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

public class ValueInput {
    private final JsonObject json;

    /** Host-facing: reads what a {@link ValueOutput} wrote. */
    public ValueInput(JsonObject json) {
        this.json = json;
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement e = json.get(key);
        return e == null ? Optional.empty() : Optional.ofNullable(codec.decodeJson(e));
    }

    public int getIntOr(String key, int fallback) {
        JsonElement e = json.get(key);
        // A non-numeric string throws here, where Minecraft returns the fallback.
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }
}
