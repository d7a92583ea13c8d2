// Stand-in for Minecraft's EndDragonFight: the End's dragon fight, remembering once the dragon was killed.
package net.minecraft.world.level.dimension.end;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public final class EndDragonFight {
    private boolean previouslyKilled;

    public EndDragonFight(boolean previouslyKilled) {
        this.previouslyKilled = previouslyKilled;
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    /** A dragon of the End whose health ran out, or that was killed, ends the fight. */
    public void tick(List<Entity> entities) {
        if (previouslyKilled) return;
        for (Entity entity : entities) {
            if (entity instanceof EnderDragon dragon && (dragon.getHealth() <= 0 || dragon.getRemovalReason() == Entity.RemovalReason.KILLED)) {
                previouslyKilled = true;
                MinecraftServer.log("[dragon] the ender dragon was killed");
            }
        }
    }
}
