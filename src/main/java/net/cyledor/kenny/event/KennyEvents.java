/*
 * Wires Fabric server events to the KennyDirector singleton. Sleeping, time resets, damage, death,
 * respawn, join, leave, dimension changes, server stop and every server tick each go to a matching
 * director method. Non-player entities are filtered out in the handlers whose events can carry
 * them. register must run once during initialisation, because each call adds another set of
 * listeners.
 */
package net.cyledor.kenny.event;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerPlayer;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.item.KennyRewards;
import net.cyledor.kenny.server.KennyDirector;

public final class KennyEvents {
    private KennyEvents() {
    }

    public static void register() {
        EntitySleepEvents.START_SLEEPING.register((entity, sleepingPos) -> {
            if (entity instanceof ServerPlayer player) {
                KennyDirector.instance().startedSleeping(player, sleepingPos);
            }
        });
        // Players that are not a ServerPlayer never block the time reset, while server players
        // defer to the director.
        EntitySleepEvents.ALLOW_RESETTING_TIME.register(player -> !(player instanceof ServerPlayer serverPlayer)
                || KennyDirector.instance().allowResettingTime(serverPlayer));
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken,
                                                         damageTaken, blocked) -> {
            // The attacker lookup runs for every damaged entity, but combat is only marked when
            // damage actually got through to a player.
            KennyEntity kenny = KennyRewards.kennyAttacker(source);
            if (damageTaken > 0F && entity instanceof ServerPlayer player && kenny != null) {
                KennyDirector.instance().markCombat(player, kenny);
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                KennyDirector.instance().playerDied(player, source);
            }
        });
        // The new player object is passed, because respawning replaces the old one.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                KennyDirector.instance().playerRespawned(newPlayer));
        ServerPlayerEvents.JOIN.register(player -> KennyDirector.instance().playerJoined(player));
        ServerPlayerEvents.LEAVE.register(player -> KennyDirector.instance().playerLeft(player));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
                (player, origin, destination) -> KennyDirector.instance()
                        .playerChangedDimension(player));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> KennyDirector.instance().stop(server));
        // Runs the director once per server tick, at the end of that tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> KennyDirector.instance().tick(server));
    }
}
