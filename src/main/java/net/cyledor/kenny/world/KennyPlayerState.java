/*
 * Wipes everything the mod tracks for one player. That covers per-player entries in the action
 * bar, anomaly, day and sky-gift helpers and the spawn manager, the action bar text, three screen
 * effects, and each Kenny entity's memory of the player.
 */
package net.cyledor.kenny.world;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.cyledor.kenny.entity.KennyEntity;

public final class KennyPlayerState {
    private KennyPlayerState() {
    }

    public static void clear(ServerPlayer player) {
        clear(player, true);
    }

    /**
     * Differs from clear only by passing false as the cleanupUnusedEnd flag to
     * KennySpawnManager.resetPlayerState.
     */
    public static void clearForHandoff(ServerPlayer player) {
        clear(player, false);
    }

    private static void clear(ServerPlayer player, boolean cleanupUnusedEnd) {
        MinecraftServer server = player.level().getServer();
        KennyActionBar.clearPlayer(server, player.getUUID());
        KennyAnomalies.resetPlayer(player.getUUID());
        KennyDayManager.resetPlayer(player.getUUID());
        KennySkyGifts.resetPlayer(player.getUUID());
        KennySpawnManager.resetPlayerState(player, cleanupUnusedEnd);
        // Sending an empty component with the overlay flag set blanks any text still shown on the
        // action bar.
        player.sendSystemMessage(Component.empty(), true);
        player.removeEffect(MobEffects.BLINDNESS);
        player.removeEffect(MobEffects.DARKNESS);
        player.removeEffect(MobEffects.NAUSEA);
        for (KennyEntity kenny : KennySpawnManager.allKenny(server)) kenny.forgetPlayer(player.getUUID());
    }
}
