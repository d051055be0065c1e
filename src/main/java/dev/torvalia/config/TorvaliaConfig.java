package dev.torvalia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.architectury.platform.Platform;
import dev.torvalia.Torvalia;
import dev.torvalia.combat.CombatConfig;
import dev.torvalia.dungeon.DungeonConfig;
import dev.torvalia.echo.EchoConfig;
import dev.torvalia.skill.MagicConfig;
import dev.torvalia.skill.RangerConfig;
import dev.torvalia.skill.RogueConfig;
import dev.torvalia.skill.WarriorConfig;
import dev.torvalia.skill.mage.MageConfig;
import dev.torvalia.trade.TradeConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * All config in one file, {@code torvalia.json} in the config folder, sectioned by domain config class.
 *
 * <p>Each domain file keeps its public static non-final fields. This maps them underneath: a section is a nested
 * {@code JsonObject} keyed by name, {@link #apply apply} copies JSON over the fields when loading, and {@link #read
 * read} copies the fields back out when writing.
 */
public final class TorvaliaConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TorvaliaConfig() {}

    /** The sections, in file order. A domain config is named by its class-name prefix (CombatConfig -> "combat"). */
    private static Class<?>[] sections() {
        return new Class<?>[] {
            CombatConfig.class,
            MagicConfig.class,
            MageConfig.class,
            EchoConfig.class,
            TradeConfig.class,
            DungeonConfig.class,
            RogueConfig.class,
            WarriorConfig.class,
            RangerConfig.class,
        };
    }

    /** Read the file (creating it from defaults on first run) and, if it parsed, (re)write it in canonical form. */
    public static void load() {
        Path file = Platform.getConfigFolder().resolve("torvalia.json");

        JsonObject root = new JsonObject();
        boolean readable = true;
        if (Files.exists(file)) {
            try {
                JsonElement parsed = GSON.fromJson(Files.readString(file), JsonElement.class);
                // A file that is valid JSON but not an object, or is empty, falls through to an
                // empty root, so every field keeps its default.
                if (parsed != null && parsed.isJsonObject()) root = parsed.getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                // A parse failure leaves every field at its default; the file itself is not
                // rewritten below, so its contents stay as they are.
                readable = false;
                Torvalia.LOGGER.warn("Could not read {}; using defaults for the whole file ({})", file, e.getMessage());
            }
        }

        JsonObject out = new JsonObject();
        for (Class<?> section : sections()) {
            // The prefix is lower-cased whole, so a class named MagicConfig yields "magic"; two
            // classes with the same prefix would share one section and the later would overwrite
            // the earlier.
            String name = section.getSimpleName().replace("Config", "").toLowerCase();
            // A missing section or one that is not an object is treated as empty, so its fields
            // keep their defaults.
            JsonObject in = root.has(name) && root.get(name).isJsonObject()
                    ? root.getAsJsonObject(name) : new JsonObject();

            JsonObject written = new JsonObject();
            for (Field field : section.getDeclaredFields()) {
                int mods = field.getModifiers();
                // Only public static non-final fields are config; constants and private state are
                // skipped.
                if (!Modifier.isStatic(mods) || Modifier.isFinal(mods) || !Modifier.isPublic(mods)) continue;
                try {
                    // Values are applied before being read back, so the written file holds the
                    // value actually in effect, defaulted or not.
                    if (in.has(field.getName())) apply(field, in.get(field.getName()));
                    // If apply throws, read is skipped and the field is dropped from the output,
                    // so the bad value vanishes from the rewritten file.
                    written.add(field.getName(), read(field));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A bad hand-edit must not break the other values; the field keeps its default.
                    Torvalia.LOGGER.warn("Ignoring bad config value {}.{}: {}", name, field.getName(), e.getMessage());
                }
            }
            out.add(name, written);
        }

        if (!readable) return;
        try {
            Files.createDirectories(file.getParent());
            // Rewrites the file whenever it could be read, which drops unknown keys and fills in new
            // fields with their defaults.
            Files.writeString(file, GSON.toJson(out));
        } catch (IOException e) {
            Torvalia.LOGGER.warn("Could not write {}: {}", file, e.getMessage());
        }
    }

    private static void apply(Field field, JsonElement value) throws IllegalAccessException {
        Class<?> type = field.getType();
        // Each field takes the value on the null receiver, which only works because every config
        // field is static.
        if (type == int.class) field.setInt(null, value.getAsInt());
        else if (type == long.class) field.setLong(null, value.getAsLong());
        else if (type == double.class) field.setDouble(null, value.getAsDouble());
        else if (type == boolean.class) field.setBoolean(null, value.getAsBoolean());
        else if (type == String.class) field.set(null, value.getAsString());
        else if (type == int[].class) {
            JsonArray arr = value.getAsJsonArray();
            // The array's length is the domain file's business, not the JSON's: a short array keeps the defaults in the
            // tail, a long one is truncated.
            int[] current = (int[]) field.get(null);
            // Example: default length 3 with JSON [5] gives [5, d1, d2]; JSON [5, 6, 7, 8] gives
            // [5, 6, 7].
            int[] next = new int[current.length];
            for (int i = 0; i < next.length; i++) {
                next[i] = i < arr.size() ? arr.get(i).getAsInt() : current[i];
            }
            field.set(null, next);
        }
    }

    private static JsonElement read(Field field) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == int.class) return GSON.toJsonTree(field.getInt(null));
        if (type == long.class) return GSON.toJsonTree(field.getLong(null));
        if (type == double.class) return GSON.toJsonTree(field.getDouble(null));
        if (type == boolean.class) return GSON.toJsonTree(field.getBoolean(null));
        if (type == String.class) return GSON.toJsonTree(field.get(null));
        if (type == int[].class) return GSON.toJsonTree(field.get(null));
        // Any other field type lands here; the caller logs it and leaves that field out of the
        // file.
        throw new IllegalArgumentException("unsupported type " + type.getSimpleName());
    }
}
