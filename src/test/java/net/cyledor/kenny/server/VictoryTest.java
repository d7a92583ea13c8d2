/*
 * Tests the victory. If the dragon dies while Steve is in the End during a hunt, Kenny is sealed:
 * a ring of diamonds and netherite drops, rockets fire and the win line is shown. After a restart
 * no Kenny, message or supply appears, and campaign.json holds "sealed": true. The second test
 * checks that a kill with no player in the End does not seal, but a later dragon killed with Steve
 * there does.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.entity.KennyEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The victory over the dragon, and the victory's arming. */
class VictoryTest {
    /**
     * The win line sent to the player.
     */
    private static final String TITLE = "actionbar: Kenny is sealed. You won.";

    @TempDir
    Path game;

    /**
     * Gathers the stack sizes of the given item lying in the level, sorted ascending, so the
     * ring's split is compared without regard to order.
     */
    private static List<Integer> stacks(ServerLevel level, Item item) {
        return level.getAllEntities().stream().filter(entity -> entity instanceof ItemEntity drop && drop.getItem().getItem() == item)
                .map(entity -> ((ItemEntity) entity).getItem().getCount()).sorted().toList();
    }

    @Test
    void killingTheDragonAfterItWasArmedSealsKennyForGood() throws Exception {
        MinecraftServer server = Hunt.hunting(game, "Steve");
        KennyWorld.run(server, "travel Steve the_end");
        Hunt.until(server, 200, () -> Hunt.kenny(server) != null);
        KennyEntity kenny = Hunt.kenny(server);
        KennyWorld.run(server, "summon ender_dragon", "tick 40", "kill ender_dragon");
        Hunt.until(server, 40, kenny::deathAnimationActive);
        ServerLevel end = server.getLevel(Level.END);
        // 64 diamonds over 10 stacks is 6 each with 4 left over, so four stacks hold 7 and six
        // hold 6.
        assertEquals(List.of(6, 6, 6, 6, 6, 6, 7, 7, 7, 7), stacks(end, Items.DIAMOND), "64 diamonds in a ring of 10");
        assertEquals(Collections.nCopies(8, 1), stacks(end, Items.NETHERITE_INGOT), "8 netherite ingots in a ring of 8");
        // The count is only a lower bound of 24 rockets.
        assertTrue(end.getAllEntities().stream().filter(FireworkRocketEntity.class::isInstance).count() >= 24);
        assertTrue(KennyWorld.messages(server, "Steve").contains(TITLE));
        KennyWorld.run(server, "tick 40");
        // 40 ticks after the dragon dies, Kenny is gone from the level.
        assertTrue(kenny.isRemoved());
        KennyWorld.run(server, "stop");

        MinecraftServer again = Hunt.start(game);
        // Item entities already lying at load are recorded, so only items that appear afterwards
        // could count as a supply.
        List<Entity> lying = again.overworld().getAllEntities().stream().filter(ItemEntity.class::isInstance).toList();
        // A full day and 600 more ticks pass, which is time for a watch, a day prompt or a gift to
        // arrive.
        KennyWorld.run(again, "join Steve", "tick 400", "time add 24000", "tick 600");
        assertEquals(List.of(), Hunt.kennys(again));
        assertEquals(List.of(), KennyWorld.messages(again, "Steve"), "no day, objective or gift prompt after the victory");
        assertTrue(again.overworld().getAllEntities().stream().filter(ItemEntity.class::isInstance).allMatch(lying::contains),
                "no supply falls");
        KennyWorld.run(again, "stop");
        // The file is read after stop, once the server has written its state.
        assertTrue(Files.readString(game.resolve("world/data/kenny/campaign.json")).contains("\"sealed\": true"));
    }

    @Test
    void aDragonKilledWithNoParticipantInTheEndDoesNotSealButItsSuccessorsDeathDoes() throws Exception {
        MinecraftServer server = Hunt.hunting(game, "Steve");
        // Here the dragon dies while Steve is still in the overworld.
        KennyWorld.run(server, "summon ender_dragon", "tick 40", "kill ender_dragon", "tick 100");
        assertFalse(KennyWorld.messages(server, "Steve").contains(TITLE));
        // save-all writes campaign.json, so the sealed flag can be read while the server runs.
        KennyWorld.run(server, "save-all");
        assertTrue(Files.readString(game.resolve("world/data/kenny/campaign.json")).contains("\"sealed\": false"));
        // The second dragon is summoned before Steve travels to the End. The first kill must not
        // count while it lives.
        KennyWorld.run(server, "tick 200", "summon ender_dragon", "travel Steve the_end", "tick 100");
        assertFalse(KennyWorld.messages(server, "Steve").contains(TITLE), "the earlier kill does not seal while the new dragon lives");
        KennyWorld.run(server, "kill ender_dragon", "tick 40");
        assertTrue(KennyWorld.messages(server, "Steve").contains(TITLE));
        KennyWorld.run(server, "stop");
    }
}
