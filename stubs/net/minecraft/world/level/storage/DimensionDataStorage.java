// Stand-in for Minecraft's DimensionDataStorage: one live saved data per type, kept as <folder>/<name>.json.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");

    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    /** Host-facing: the storage keeps its files in {@code folder}. */
    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The live instance: from the cache, else read from its file, else freshly made. */
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        @SuppressWarnings("unchecked")
        T data = (T) cache.get(type);
        if (data == null) {
            data = read(type);
            if (data == null) data = type.constructor().get();
            cache.put(type, data);
        }
        return data;
    }

    /** Writes the dirty data now (the stand-in saves at once). */
    public void scheduleSave() {
        saveAndJoin();
    }

    /** Host-facing: writes every dirty instance to its file and marks it clean. */
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) {
                write(type, data);
                data.setDirty(false);
            }
        });
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getPath() + ".json");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return type.codec().decodeJson(json);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read saved data {}; starting fresh", file, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            JsonElement json = type.codec().encodeJson((T) data);
            Files.createDirectories(folder);
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not write saved data {}", file, e);
        }
    }
}
