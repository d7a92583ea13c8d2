/*
 * Checks that a hunting Kenny survives a server restart. The first server wounds him and summons a
 * second Kenny before stopping. The second server loads both from the saved entities and saves
 * again with nothing changed. After one tick it keeps only the original, with the same UUID and
 * health, owned by KennyDirector.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kenny himself across a restart. */
class KennyRestartTest {
    @TempDir
    Path game;

    /**
     * Reads world/entities.json, takes its overworld array and returns the entity whose UUID
     * string matches, or null if none does. Comparing whole JSON objects lets the test catch any
     * field the reload changed.
     */
    private JsonObject savedKenny(UUID id) throws Exception {
        JsonArray overworld = JsonParser.parseString(Files.readString(game.resolve("world/entities.json")))
                .getAsJsonObject().getAsJsonArray("minecraft:overworld");
        for (var entity : overworld) {
            if (entity.getAsJsonObject().get("UUID").getAsString().equals(id.toString())) return entity.getAsJsonObject();
        }
        return null;
    }

    @Test
    void theSameKennyIsFoundAndAdoptedAfterARestartAndExtraCopiesAreDiscarded() throws Exception {
        MinecraftServer first = Hunt.hunting(game, "Steve");
        KennyEntity kenny = Hunt.kenny(first);
        // The two attacks leave him below full health, so the health check after the restart can
        // tell a restored Kenny from a fresh one. The summon adds the copy that must later be
        // discarded.
        KennyWorld.run(first, "attack Steve", "attack Steve", "summon kenny:kenny 5 64 5", "stop");
        JsonObject before = savedKenny(kenny.getUUID());

        MinecraftServer second = Hunt.start(game);
        assertEquals(2, Hunt.kennys(second).size(), "both saved Kennys are loaded");
        KennyWorld.run(second, "save-all");
        // This save comes right after the load and before any tick, so the objects can only differ
        // if load and save disagree.
        assertEquals(before, savedKenny(kenny.getUUID()), "his own load code restores what his save code wrote");
        // The duplicate is dropped on a tick, not during the load, which is why the count is 2
        // before this tick and 1 after it.
        KennyWorld.run(second, "tick 1");
        KennyEntity loaded = Hunt.kenny(second);
        assertEquals(1, Hunt.kennys(second).size(), "the extra copy is discarded");
        assertEquals(kenny.getUUID(), loaded.getUUID());
        assertEquals(kenny.getHealth(), loaded.getHealth());
        assertTrue(kenny.getHealth() < kenny.getMaxHealth());
        assertTrue(KennyDirector.instance().owns(loaded), "adopted as the canonical Kenny");
        KennyWorld.run(second, "stop");
    }
}
