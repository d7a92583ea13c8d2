/*
 * Checks that armor pieces carrying the loadout's marker reduce damage that comes from Kenny and
 * nothing else. One test compares an armored player with a bare one under Kenny's melee hit and
 * under a TNT blast, with and without Kenny as its owner. The other calls
 * KennyRewards.reduceKennyDamage directly, varying the slot a marked piece sits in, the damage
 * source and the full-set setting. Both tests derive the expected reduction from
 * kennyArmorDamageReductionPercent.
 */
package net.cyledor.kenny.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.registry.KennyEntities;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Supply armor from the day-two loadout against Kenny's hits. */
class SupplyArmorTest {
    /**
     * Listed in the same order as the pieces returned by dayTwoLoadout, so index i of one matches
     * index i of the other: the helmet at 0 and the chest piece at 1, as the tests use them.
     */
    private static final List<EquipmentSlot> ARMOR = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    @TempDir
    Path game;

    private MinecraftServer start() {
        MinecraftServer server = Main.start(game.resolve("world").toString());
        // Two players: Steve takes the armor, and Alex, left bare, is the measure of unreduced
        // damage.
        server.runCommand("join Steve");
        server.runCommand("join Alex");
        return server;
    }

    /** Kenny as the director makes him on a hunt day, hitting for 8. */
    private static KennyEntity kenny(ServerLevel level) {
        KennyEntity kenny = KennyEntities.KENNY.create(level, EntitySpawnReason.COMMAND);
        kenny.snapTo(0.5, 64, 3.5, 0, 0);
        // A fixed 8 damage makes each expected loss simple to compute from the cut factor.
        kenny.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8);
        return kenny;
    }

    /** Health lost by each player to the TNT, which goes off at once at 0.5 64 0.5, Steve and Alex 6 blocks either side. */
    private static float[] tnt(MinecraftServer server, ServerPlayer steve, ServerPlayer alex, KennyEntity owner) {
        // Equal 6-block distances on either side of the blast give both players the same raw
        // damage, so any gap between them comes from the armor.
        server.runCommand("tp Steve 6.5 64 0.5");
        server.runCommand("tp Alex -5.5 64 0.5");
        // Health is reset first because earlier hits in the test have already lowered it, and the
        // returned losses are measured from 20.
        steve.setHealth(20);
        alex.setHealth(20);
        PrimedTnt tnt = new PrimedTnt(server.overworld(), 0.5, 64, 0.5, owner);
        // With no motion and a 1-tick fuse, the TNT explodes in place during the single tick
        // below.
        tnt.setDeltaMovement(Vec3.ZERO);
        tnt.setFuse(1);
        server.overworld().addFreshEntity(tnt);
        server.runCommand("tick 1");
        return new float[] {20 - steve.getHealth(), 20 - alex.getHealth()};
    }

    @Test
    void kennysHitsAndTntOnAPlayerInTheLoadoutArmorAreCutOtherDamageIsNot() {
        MinecraftServer server = start();
        ServerLevel level = server.overworld();
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        ServerPlayer alex = server.getPlayerList().getPlayerByName("Alex");
        // Only the chest piece is worn, which is enough as long as the full-set setting is off.
        steve.setItemSlot(EquipmentSlot.CHEST, KennyRewards.dayTwoLoadout(steve).get(1));
        KennyEntity kenny = kenny(level);
        // For example, a 25 percent reduction gives (100 - 25) / 100 = 0.75, and the 8-point hit
        // then costs Steve 6.
        float cut = (100 - KennyConfig.get().kennyArmorDamageReductionPercent) / 100f;

        kenny.doHurtTarget(level, steve);
        kenny.doHurtTarget(level, alex);
        // Alex's loss confirms that the raw hit is 8; the tolerance absorbs float rounding.
        assertEquals(8, 20 - alex.getHealth(), 1e-4);
        assertEquals(8 * cut, 20 - steve.getHealth(), 1e-4, "Kenny's own hit");
        float[] kennysTnt = tnt(server, steve, alex, kenny);
        // Steve's TNT loss must be Alex's loss scaled by cut, because a TNT owned by Kenny counts
        // as his damage.
        assertEquals(kennysTnt[1] * cut, kennysTnt[0], 1e-4, "Kenny's TNT");
        float[] anomalyTnt = tnt(server, steve, alex, null);
        // With a null owner the explosion has no Kenny behind it, so both players lose the same
        // amount.
        assertEquals(anomalyTnt[1], anomalyTnt[0], 1e-4, "TNT of no one is not cut");
        server.runCommand("stop");
    }

    @Test
    void markedPiecesCountOnlyInTheirOwnSlotsAndAsAFullSetWhenTheConfigAsks() {
        MinecraftServer server = start();
        ServerLevel level = server.overworld();
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        KennyEntity kenny = kenny(level);
        List<ItemStack> loadout = KennyRewards.dayTwoLoadout(steve);
        DamageSource hit = level.damageSources().mobAttack(kenny);
        // Two Kenny sources, his melee hit and his fireball, are set up here; fall damage later
        // serves as a source that must pass unchanged.
        DamageSource fireball = level.damageSources().fireball(new SmallFireball(level, kenny, Vec3.ZERO), kenny);
        ItemStack renamed = new ItemStack(Items.NETHERITE_HELMET);
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Kenny Helmet"));

        // With nothing worn, 20 comes back as 20.
        assertEquals(20f, KennyRewards.reduceKennyDamage(steve, hit, 20));
        steve.setItemSlot(EquipmentSlot.HEAD, renamed);
        assertEquals(20f, KennyRewards.reduceKennyDamage(steve, hit, 20), "the name is not the marker");
        steve.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        steve.setItemSlot(EquipmentSlot.CHEST, loadout.getFirst());
        // A marked helmet counts only in the head slot, so worn on the chest it reduces nothing.
        assertEquals(20f, KennyRewards.reduceKennyDamage(steve, hit, 20), "a marked helmet worn on the chest");
        steve.setItemSlot(EquipmentSlot.HEAD, loadout.getFirst());
        steve.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // Worn on the head, it takes 20 to 15 for melee and projectile alike, a 25 percent cut.
        assertEquals(15f, KennyRewards.reduceKennyDamage(steve, hit, 20));
        assertEquals(15f, KennyRewards.reduceKennyDamage(steve, fireball, 20), "his projectile");
        assertEquals(20f, KennyRewards.reduceKennyDamage(steve, level.damageSources().fall(), 20));

        KennyConfig.get().kennyArmorRequiresFullSet = true;
        // With the full-set setting on, a lone helmet stops counting; all four loadout pieces in
        // their matching slots are needed.
        assertEquals(20f, KennyRewards.reduceKennyDamage(steve, hit, 20), "one piece is no full set");
        for (int i = 0; i < ARMOR.size(); i++) steve.setItemSlot(ARMOR.get(i), loadout.get(i));
        assertEquals(15f, KennyRewards.reduceKennyDamage(steve, hit, 20));
        // Set back after the check, since the config object from get() is changed in place.
        KennyConfig.get().kennyArmorRequiresFullSet = false;
        server.runCommand("stop");
    }
}
