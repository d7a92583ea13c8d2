/*
 * Tests the supply gift that falls from the sky. Each test writes a config file with the hunt on
 * day 6 and seven day-one diamonds, starts the server and joins Steve. Helpers collect newly
 * appeared item entities, count stacks and the 36 main inventory slots, and look for Kenny and the
 * supply-armor mark. The tests cover where the drop lands and its pickup, watches waiting out the
 * grace, an unplaceable drop going to the inventory, and which items come on which day.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.item.KennyTotems;
import net.cyledor.kenny.registry.KennyEntities;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Supplies from the sky: the prompt, the drop, its grace window, the inventory fallback and the gift day rules. */
class SupplyTest {
    @TempDir
    Path game;

    /**
     * The file is written before Main.start, so the started server sees the hunt on day 6 and 7
     * diamonds. Other values are read back through KennyConfig.get().
     */
    private MinecraftServer start() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/kenny.json"), "{\"huntStartDay\": 6, \"dayOneDiamondCount\": 7}");
        MinecraftServer server = Main.start(game.resolve("world").toString());
        server.runCommand("join Steve");
        return server;
    }

    /** Ticks until new item entities appear in the overworld (at most `ticks`) and gives them. */
    private static List<ItemEntity> nextDrop(MinecraftServer server, int ticks) {
        // Entities present beforehand are snapshotted. Each tick collects the ItemEntities not in
        // the snapshot and returns the first non-empty batch, so only items that appeared on that
        // one tick are returned. An empty list means nothing appeared within the ticks given.
        Set<Entity> before = Set.copyOf(server.overworld().getAllEntities());
        for (int t = 0; t < ticks; t++) {
            server.runCommand("tick 1");
            List<ItemEntity> drop = server.overworld().getAllEntities().stream()
                    .filter(e -> e instanceof ItemEntity && !before.contains(e)).map(e -> (ItemEntity) e).toList();
            if (!drop.isEmpty()) return drop;
        }
        return List.of();
    }

    private static int count(List<ItemStack> stacks, Item item) {
        return stacks.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    private static List<ItemStack> stacks(List<ItemEntity> drop) {
        return drop.stream().map(ItemEntity::getItem).toList();
    }

    private static List<ItemStack> inventory(ServerPlayer player) {
        // Slots 0 to 35 are the hotbar and the main inventory; armor and offhand are left out.
        return IntStream.range(0, 36).mapToObj(player.getInventory()::getItem).toList();
    }

    private static boolean kennyIn(MinecraftServer server) {
        return server.overworld().getAllEntities().stream().anyMatch(e -> e.getType() == KennyEntities.KENNY);
    }

    private static boolean suppliesArmor(ItemStack stack) {
        // A stack without custom data reads as empty, so it gives false.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("kenny_supply_armor", false);
    }

    @Test
    void theDropFallsNearThePlayerIsPickedUpAndHoldsEncountersBackForItsGrace() throws Exception {
        MinecraftServer server = start();
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        List<ItemEntity> drop = nextDrop(server, 2000);
        // The landing tick is kept so the grace window can be measured from it.
        int landed = server.getTickCount();
        assertTrue(steve.receivedMessages().contains("actionbar: Something is falling from the sky. Look up."));
        assertFalse(drop.isEmpty());
        for (ItemEntity item : drop) {
            // Each item appears more than 25 blocks above Steve and within 2.5 blocks
            // horizontally, so it falls onto him.
            assertTrue(item.getY() > steve.getY() + 25 && Math.hypot(item.getX() - steve.getX(), item.getZ() - steve.getZ()) < 2.5);
        }
        assertEquals(1, stacks(drop).stream().filter(KennyTotems::isKennyTotem).count());

        server.runCommand("tick 100");
        assertEquals(2, count(inventory(steve), Items.GOLDEN_APPLE), "the items are picked up where they land");
        assertTrue(steve.receivedMessages().contains("actionbar: Your supplies have landed."));
        // Runs in 20-tick steps up to 20 ticks before the grace ends, checking for Kenny after
        // each step.
        while (server.getTickCount() < landed + KennyConfig.get().skyGiftGraceSeconds * 20 - 20) {
            server.runCommand("tick 20");
            assertFalse(kennyIn(server), "no watch during the grace");
        }
        // Then it waits up to 600 single ticks for the watch that was held back.
        for (int t = 0; t < 600 && !kennyIn(server); t++) server.runCommand("tick 1");
        assertTrue(kennyIn(server), "the watch held back comes after the grace");
        server.runCommand("stop");
    }

    @Test
    void aDropThatCannotBePlacedGoesIntoTheInventory() throws Exception {
        MinecraftServer server = start();
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        while (!steve.receivedMessages().contains("actionbar: Something is falling from the sky. Look up.")) server.runCommand("tick 10");
        // y 100000 lies above the build height.
        server.runCommand("tp Steve 0.5 100000 0.5");
        assertTrue(nextDrop(server, 500).isEmpty(), "above the build height the drop cannot be placed");
        assertEquals(1, inventory(steve).stream().filter(KennyTotems::isKennyTotem).count());
        // Seven diamonds is the count the config file sets.
        assertEquals(7, count(inventory(steve), Items.DIAMOND));
        server.runCommand("stop");
    }

    @Test
    void giftDayRules() throws Exception {
        MinecraftServer server = start();
        server.runCommand("gamemode creative Steve");
        List<ItemStack> day1 = stacks(nextDrop(server, 2000));
        assertEquals(KennyConfig.get().dayOneKennyTotemCount, day1.stream().filter(KennyTotems::isKennyTotem).count());
        assertEquals(7, count(day1, Items.DIAMOND), "day one counts come from the config");
        assertEquals(0, count(day1, Items.NETHERITE_HELMET));

        server.runCommand("time add 24000");
        List<ItemStack> day2 = stacks(nextDrop(server, 3000));
        ItemStack helmet = day2.stream().filter(stack -> stack.is(Items.NETHERITE_HELMET)).findFirst().orElseThrow();
        assertTrue(suppliesArmor(helmet), "day two brings the marked supply armor");
        // Supply armor has the normal netherite helmet's durability times the configured
        // multiplier.
        assertEquals(new ItemStack(Items.NETHERITE_HELMET).getMaxDamage() * KennyConfig.get().supplyArmorDurabilityMultiplier, helmet.getMaxDamage());
        assertEquals(4, day2.stream().filter(SupplyTest::suppliesArmor).count());
        // Leaving and rejoining on the same day must not bring a second gift within 1500 ticks.
        server.runCommand("leave Steve");
        server.runCommand("join Steve");
        server.runCommand("gamemode creative Steve");
        assertTrue(nextDrop(server, 1500).isEmpty(), "one gift a day");

        // Each time add of 24000 moves one day on: day three brings 2 ingots and no helmet, day
        // four brings the helmet again.
        server.runCommand("time add 24000");
        List<ItemStack> day3 = stacks(nextDrop(server, 3000));
        assertEquals(2, count(day3, Items.NETHERITE_INGOT));
        assertEquals(0, count(day3, Items.NETHERITE_HELMET), "no loadout on day three");
        server.runCommand("time add 24000");
        assertEquals(1, count(stacks(nextDrop(server, 3000)), Items.NETHERITE_HELMET), "the loadout again on day four");
        server.runCommand("stop");
    }
}
