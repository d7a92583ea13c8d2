// Stand-in for Minecraft's DimensionDataStorage: saved data kept as JSON files in a world's data folder.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> loaded = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** Returns the loaded data of this type, else reads its file, else makes a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) loaded.computeIfAbsent(type, t -> read(type));
    }

    /** Writes every changed entry now. */
    public void saveAndJoin() {
        // Writes synchronously on this thread; in Minecraft saves run in the background and this
        // call waits for them.
        save();
    }

    /** Writes each entry marked dirty to its file and clears the mark. */
    public void save() {
        loaded.forEach((type, data) -> {
            if (data.isDirty()) write(type, data);
        });
    }

    /** Each loaded entry's id with its data as JSON (read by the host console's list). */
    public Map<String, JsonElement> snapshot() {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        loaded.forEach((type, data) -> out.put(type.id().toString(), encode(type, data)));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> JsonElement encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encode((T) data);
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (Files.exists(file)) {
            try {
                List<String> errors = new ArrayList<>();
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // The type's DataFixTypes is never applied, so old data is not upgraded as
                // Minecraft does.
                T data = type.codec().decode(JsonParser.parseString(text), errors);
                if (!errors.isEmpty()) LOGGER.warn("Problems in saved data {}: {}", file, errors);
                if (data != null) return data;
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not load saved data {}, starting it anew", file, e);
            }
        }
        return type.constructor().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            // Stored as pretty-printed JSON, where Minecraft writes compressed NBT files.
            Files.writeString(temp, GSON.toJson(type.codec().encode((T) data)), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save data {}", file, e);
        }
    }

    /** kenny:campaign is stored as <data folder>/kenny/campaign.json. */
    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().toString().replace(':', '/') + ".json");
    }
}
