// Stand-in for Fabric API's EntitySleepEvents: an entity lay down; may a sleeper skip the night.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EntitySleepEvents {
    public static final Event<StartSleeping> START_SLEEPING = new Event<>(ls -> (entity, pos) -> ls.forEach(l -> l.onStartSleeping(entity, pos)));
    public static final Event<AllowResettingTime> ALLOW_RESETTING_TIME = new Event<>(ls -> player -> ls.stream().allMatch(l -> l.allowResettingTime(player)));

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface StartSleeping {
        void onStartSleeping(LivingEntity entity, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface AllowResettingTime {
        boolean allowResettingTime(Player player);
    }
}
