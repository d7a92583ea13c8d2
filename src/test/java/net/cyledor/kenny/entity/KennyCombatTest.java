/*
 * Plays Kenny's combat on a server prepared by KennyWorld.start, with the hunt moved to day 2. One
 * test waits for every attack to occur and then checks the mob throw and block breaking under mob
 * griefing. Another defeats Kenny with a sword, checks his drops and the defeat announcement, and
 * checks the stronger stats on his return. The third checks which damage counts and how much of it
 * each hit may take before the minimum number of hits.
 */
package net.cyledor.kenny.entity;

import static net.cyledor.kenny.KennyWorld.kenny;
import static net.cyledor.kenny.KennyWorld.messages;
import static net.cyledor.kenny.KennyWorld.player;
import static net.cyledor.kenny.KennyWorld.printed;
import static net.cyledor.kenny.KennyWorld.run;
import static net.cyledor.kenny.KennyWorld.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.cyledor.kenny.KennyWorld;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.server.KennyDirector;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: Kenny's attacks, his death after his minimum hits, his rewards and his return (the hunt starts on day 2). */
class KennyCombatTest {
    @TempDir
    Path game;

    /** Starts the hunt for a Steve who can take a thousand damage, and returns Kenny once he has appeared. */
    private static KennyEntity hunt(MinecraftServer server, String... lines) {
        // The shared config is changed before joining, so the day jump below lands on the hunt
        // day.
        KennyConfig.get().huntStartDay = 2;
        run(server, "join Steve");
        run(server, lines);
        ServerPlayer steve = player(server, "Steve");
        // With 1000 health Steve survives the attacks that follow.
        steve.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        steve.setHealth(1000);
        // One full day of 24000 ticks moves the campaign to day 2, when the hunt starts.
        run(server, "tick 24000");
        // The wait returns only once a Kenny exists and has finished his spawn animation, so
        // callers get a Kenny that can act.
        assertTrue(tickUntil(server, 400, () -> kenny(server) != null && !kenny(server).isSpawning()));
        return kenny(server);
    }

    /**
     * The owner check means that TNT or fireballs from other sources are not counted as his
     * throws.
     */
    private static boolean thrown(MinecraftServer server, Class<? extends Entity> type, KennyEntity kenny) {
        return server.overworld().getAllEntities().stream().anyMatch(e -> type.isInstance(e)
                && (e instanceof PrimedTnt tnt ? tnt.getOwner() : ((SmallFireball) e).getOwner()) == kenny);
    }

    @Test
    void eachAttackHappensWhereItsConditionsHold() {
        MinecraftServer server = KennyWorld.start(game);
        KennyConfig config = KennyConfig.get();
        config.restrictBlockBreakingToTag = true; // only the blocks of the breakable_by_kenny tag break
        KennyEntity kenny = hunt(server);
        ServerPlayer steve = player(server, "Steve");
        // The flags are, in order: a fireball, TNT, the melee screech sound, Steve thrown above y
        // 70, and a jump of more than 2.5 blocks above the last ground height.
        boolean[] seen = new boolean[5];
        double[] ground = {kenny.getY()};
        assertTrue(tickUntil(server, 2000, () -> {
            // Steve's health is reset on every tick, so up to 2000 ticks of attacks cannot kill
            // him.
            steve.setHealth(1000);
            if (kenny.onGround()) ground[0] = kenny.getY();
            seen[0] |= thrown(server, SmallFireball.class, kenny);
            seen[1] |= thrown(server, PrimedTnt.class, kenny);
            // printed reads all lines since the start, so once the sound has been printed this
            // stays true without needing an or.
            seen[2] = !printed("[sound] kenny:kenny_attack_screech").isEmpty();
            seen[3] |= steve.getY() > 70;
            seen[4] |= kenny.getY() > ground[0] + 2.5;
            return seen[0] && seen[1] && seen[2] && seen[3] && seen[4];
        }), "fireballs, TNT, melee hits, a throw of the player and a jump: " + Arrays.toString(seen));

        // With fireballs and both throws turned off, only the mob throw and melee remain to act in
        // the next step.
        config.enableFireballs = false;
        config.enableTntThrow = false;
        config.enablePlayerThrow = false;
        assertTrue(tickUntil(server, 600, () -> kenny.onGround() && steve.onGround()));
        run(server, "summon zombie " + kenny.getX() + " " + kenny.getY() + " " + kenny.getZ());
        Zombie zombie = server.overworld().getEntitiesOfClass(Zombie.class, kenny.getBoundingBox(), z -> true).getFirst();
        assertTrue(tickUntil(server, 100, () -> {
            // Each tick the zombie is kept 6 blocks in front of him and Steve 11 blocks away,
            // inside the 10 to 12 block range. A thrown mob is recognized by having both no
            // gravity and no AI.
            zombie.setPos(kenny.getX() + 6, kenny.getY(), kenny.getZ());
            run(server, "tp Steve " + (kenny.getX() + 11) + " " + kenny.getY() + " " + kenny.getZ());
            return zombie.isNoGravity() && zombie.isNoAi();
        }), "a mob in front of him is thrown at the player 10 to 12 blocks away");

        assertTrue(tickUntil(server, 100, kenny::onGround));
        // The count of block-break lines from before the step shows whether anything new broke
        // while Steve was placed 7 blocks below and mob griefing was off.
        int broken = printed("by Kenny").size();
        double top = kenny.getY();
        run(server, "gamerule mobGriefing false", "tp Steve " + kenny.getX() + " " + (top - 7) + " " + kenny.getZ(), "tick 60");
        assertEquals(broken, printed("by Kenny").size(), "no block is broken without mob griefing");
        run(server, "gamerule mobGriefing true");
        // Once griefing is back on, he must stand more than 4 blocks below where he started.
        assertTrue(tickUntil(server, 200, () -> kenny.onGround() && kenny.getY() < top - 4), "he breaks down to the player below");
        run(server, "tp Steve " + kenny.getX() + " " + top + " " + (kenny.getZ() + 8));
        // Steve is back at the starting height, 8 blocks away; the jump counts once Kenny is more
        // than 4.5 blocks above his last ground height.
        ground[0] = kenny.getY();
        assertTrue(tickUntil(server, 200, () -> {
            if (kenny.onGround()) ground[0] = kenny.getY();
            return kenny.getY() > ground[0] + 4.5;
        }), "a jump up to the player above him");
        run(server, "stop");
    }

    @Test
    void heDiesAfterEnoughHitsDropsHisRewardsAndComesBackStronger() {
        MinecraftServer server = KennyWorld.start(game);
        // A 5-second respawn, which is 100 ticks, falls within the waits below.
        KennyConfig.get().respawnAfterDeathSeconds = 5;
        KennyEntity kenny = hunt(server, "give Steve minecraft:netherite_sword", "hold Steve 0");
        // The loop stops at the first attack that starts the death animation, and 30 attacks leave
        // room above the 20 minimum hits of a first encounter.
        for (int hit = 0; hit < 30 && !kenny.deathAnimationActive(); hit++) run(server, "attack Steve");
        assertTrue(kenny.deathAnimationActive());
        assertTrue(tickUntil(server, 40, kenny::isRemoved), "his death plays for 34 ticks");
        List<String> drops = server.overworld().getAllEntities().stream().filter(ItemEntity.class::isInstance)
                .map(e -> ((ItemEntity) e).getItem()).map(stack -> stack.get(DataComponents.CUSTOM_NAME) != null
                        ? stack.get(DataComponents.CUSTOM_NAME).getString()
                        : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() + " " + stack.getCount()).sorted().toList();
        // Sorting makes the order stable. The list holds the named armor pieces, sword and totem,
        // 8 enchanted golden apples and two single potions, which match the default
        // killGoldenAppleReward of 8 and rewardPotionCount of 2.
        assertEquals(List.of("Kenny Boots", "Kenny Chestplate", "Kenny Helmet", "Kenny Leggings", "Kenny Sword",
                "Kenny Totem", "enchanted_golden_apple 8", "potion 1", "potion 1"), drops);
        run(server, "tick 100");
        assertTrue(messages(server, "Steve").contains("actionbar: Kenny was defeated by Steve."));
        assertEquals(1, KennyDirector.instance().defeats(server));

        assertTrue(tickUntil(server, 100, () -> kenny(server) != null));
        KennyEntity again = kenny(server);
        assertNotSame(kenny, again);
        // Health is 200 × 1.25 = 250 after one defeat. For damage, 8 is the base and 1.1 the
        // per-defeat multiplier.
        assertEquals(200 * 1.25, again.getMaxHealth(), 1e-6);
        assertEquals(8 * 0.55 * 1.1, again.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        run(server, "stop");
    }

    @Test
    void onlyPlayerHitsCountAndEachTakesAtMostItsShareUntilTheMinimumHits() {
        MinecraftServer server = KennyWorld.start(game);
        // A 1-second respawn lets the second Kenny appear within the 200-tick wait.
        KennyConfig.get().respawnAfterDeathSeconds = 1;
        KennyEntity kenny = hunt(server);
        ServerLevel level = server.overworld();
        DamageSource steve = level.damageSources().playerAttack(player(server, "Steve"));
        // Fall damage and an explosion are both refused, even an explosion credited to Steve.
        assertFalse(kenny.hurtServer(level, level.damageSources().fall(), 500));
        assertFalse(kenny.hurtServer(level, level.damageSources().explosion(null, player(server, "Steve")), 500));
        // The per-hit share is 200 / 20 = 10, so a hit of 1 takes only 1, leaving 199.
        kenny.hurtServer(level, steve, 1);
        assertEquals(199, kenny.getHealth(), "a weak hit takes its own amount");
        // Hits 2 to 19 are 18 hits of 10 each, so 199 − 180 = 19 remains.
        for (int hit = 2; hit < 20; hit++) kenny.hurtServer(level, steve, 1000);
        assertEquals(19, kenny.getHealth(), "each strong hit takes one twentieth, however strong");
        assertFalse(kenny.deathAnimationActive());
        kenny.hurtServer(level, steve, 1000);
        // Held to the share, the twentieth hit would leave 9, so once the minimum is reached a hit
        // is not capped and can kill.
        assertTrue(kenny.deathAnimationActive(), "the twentieth hit may kill");

        assertTrue(tickUntil(server, 200, () -> kenny(server) != null && kenny(server) != kenny));
        KennyEntity again = kenny(server);
        for (int hit = 1; hit < 30; hit++) again.hurtServer(level, steve, 1000);
        // The returned Kenny has 250 health and needs 30 hits: 29 shares of 250 / 30 ≈ 8.333 leave
        // about 8.333, and the thirtieth hit kills.
        assertEquals(250 / 30.0, again.getHealth(), 1e-3, "after a defeat he needs thirty hits");
        again.hurtServer(level, steve, 1000);
        assertTrue(again.deathAnimationActive());
        run(server, "stop");
    }
}
