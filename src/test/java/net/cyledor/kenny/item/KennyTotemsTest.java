/*
 * Checks the Kenny totem two ways: a full server run in which holding a marked totem of undying
 * applies effects, drives a nearby zombie off and heals the player while a merely renamed one does
 * none of this, and a direct check of KennyTotems.isKennyTotem and create. The run shortens the
 * config's heal, regeneration and blindness intervals so each effect shows within 60 ticks.
 * Applied effects are read from lines the server prints to System.out, which is captured for the
 * run and restored afterwards.
 */
package net.cyledor.kenny.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.cyledor.kenny.config.KennyConfig;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KennyTotemsTest {
    @TempDir
    Path game;

    @Test
    void aHeldKennyTotemSpeedsScaresHealsRegeneratesAndBlindsWhereAPlainOneDoesNothing() {
        MinecraftServer server = Main.start(game.resolve("world").toString());
        KennyConfig config = KennyConfig.get();
        // At 20 ticks a second, the 60-tick run below lasts 3 seconds, so a 1-second heal, a
        // 2-second regeneration and a 3-second blindness interval all come due before the checks.
        config.kennyTotemHealIntervalSeconds = 1;
        config.totemRegenerationIntervalSeconds = 2;
        config.kennyTotemBlindnessIntervalSeconds = 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Effect applications are only visible as printed "[effect]" lines, so output goes to an
        // autoflushing buffer and the original stream is kept for the finally block.
        System.setOut(new PrintStream(out, true));
        try {
            // The zombie starts about 2.5 blocks from where Steve ends up, and the plain totem
            // goes into slot 0 and is held.
            for (String line : new String[] {"join Steve", "summon zombie 3 64 0", "give Steve totem_of_undying", "hold Steve 0"}) server.runCommand(line);
            ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
            // The plain totem gets the Kenny totem's name but no marker, so the first phase shows
            // that the name alone triggers nothing.
            steve.getInventory().getItem(0).set(DataComponents.CUSTOM_NAME, Component.translatable("item.kenny.kenny_totem"));
            // Teleporting 20 blocks above the zombie's height makes Steve fall, so he has lost
            // health before the heal check.
            server.runCommand("tp Steve 0.5 84 0.5");
            server.runCommand("tick 100");
            Entity zombie = server.overworld().getAllEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
            assertFalse(out.toString().contains("[effect]"), "a renamed plain totem does nothing");
            // With no fear effect the zombie has closed to within 3 blocks, a squared distance
            // under 9.
            assertTrue(zombie.distanceToSqr(steve) < 9);
            float health = steve.getHealth();
            // This health is the baseline that the marked totem must raise by at least 6.
            assertTrue(health < 10, "the fall hurt");

            // A stack carrying the kenny_totem custom-data marker goes into slot 1 and is
            // selected, then the offhand command runs before 60 ticks pass.
            for (String line : new String[] {"give Steve totem_of_undying[custom_data={kenny_totem:true}]", "hold Steve 1", "hold Steve offhand", "tick 60"}) server.runCommand(line);
            for (String effect : new String[] {"speed 2", "regeneration 1", "blindness 1"}) {
                // The whole captured output is searched, so these lines can only come from the
                // second phase, because the first phase was shown to print no effect line.
                assertTrue(out.toString().contains("[effect] minecraft:" + effect), effect);
            }
            // Compares the plain distance, not the squared one, with the configured fear radius.
            assertTrue(Math.sqrt(zombie.distanceToSqr(steve)) > config.totemMobFearRadius, "mobs are pushed away");
            assertTrue(steve.getHealth() >= health + 6, "2 health every second");
            server.runCommand("stop");
        } finally {
            // Restoring in finally means a failed assertion does not leave later output going into
            // the buffer.
            System.setOut(console);
        }
    }

    @Test
    void onlyATotemOfUndyingWithTheMarkerIsAKennyTotem() {
        // The marker is a boolean kenny_totem entry in the item's custom data.
        CompoundTag marker = new CompoundTag();
        marker.putBoolean("kenny_totem", true);
        ItemStack renamed = new ItemStack(Items.TOTEM_OF_UNDYING);
        renamed.set(DataComponents.CUSTOM_NAME, Component.translatable("item.kenny.kenny_totem"));
        ItemStack markedApple = new ItemStack(Items.GOLDEN_APPLE);
        markedApple.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        ItemStack markedTotem = new ItemStack(Items.TOTEM_OF_UNDYING);
        markedTotem.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));

        assertTrue(KennyTotems.isKennyTotem(KennyTotems.create()));
        assertTrue(KennyTotems.isKennyTotem(markedTotem), "the marker counts, not the name");
        // Each negative case lacks one requirement: the renamed totem has no marker, the bare
        // totem has nothing, the apple carries the marker on the wrong item, and EMPTY has
        // neither.
        assertFalse(KennyTotems.isKennyTotem(renamed));
        assertFalse(KennyTotems.isKennyTotem(new ItemStack(Items.TOTEM_OF_UNDYING)));
        assertFalse(KennyTotems.isKennyTotem(markedApple));
        assertFalse(KennyTotems.isKennyTotem(ItemStack.EMPTY));
        // create() sets a translatable name, and getString resolving it to "Kenny Totem" shows
        // that the translation key resolves.
        assertEquals("Kenny Totem", KennyTotems.create().get(DataComponents.CUSTOM_NAME).getString(), "its name resolves");
    }
}
