/*
 * Boots a server from a temporary game folder and checks what mod initialization left behind. It
 * expects a default config file, the entity type under kenny:kenny, exactly 34 sound events in the
 * kenny namespace, and a default max health equal to the config's firstEncounterHealth. A player
 * then joins, 40 ticks run, and stopping the server must save a campaign.json that records day 1.
 */
package net.cyledor.kenny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.registry.KennyEntities;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KennyModStartTest {
    @TempDir
    Path game;

    @Test
    void serverStartsWithTheModLoadedThroughItsModJson() throws Exception {
        MinecraftServer server = Main.start(game.resolve("world").toString());
        // No config file exists beforehand, so the file can only be there if load took the
        // write-defaults path.
        assertTrue(Files.exists(game.resolve("config/kenny.json")), "the entry point loaded the config");
        assertSame(KennyEntities.KENNY, BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("kenny", "kenny")));
        // Because the count is exact, adding or removing a kenny sound event means changing this
        // number.
        assertEquals(34, BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals("kenny")).count());
        AttributeMap attributes = FabricDefaultAttributeRegistry.get(KennyEntities.KENNY).createMap();
        // This ties the registered attribute defaults to the config value, which is 200 unless the
        // file changes it.
        assertEquals(KennyConfig.get().firstEncounterHealth, attributes.getValue(Attributes.MAX_HEALTH));

        server.runCommand("join Steve");
        server.runCommand("tick 40");
        assertEquals(Level.OVERWORLD, server.getPlayerList().getPlayerByName("Steve").level().dimension());
        server.runCommand("stop");
        assertFalse(server.isRunning());
        // The match relies on the pretty-printed form, with a space after the colon.
        assertTrue(Files.readString(game.resolve("world/data/kenny/campaign.json")).contains("\"day\": 1"));
    }
}
