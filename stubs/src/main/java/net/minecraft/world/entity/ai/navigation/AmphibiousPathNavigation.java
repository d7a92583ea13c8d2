// Stand-in for Minecraft's AmphibiousPathNavigation: navigation that also swims up and down toward the goal in water.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean followsHeight() {
        return mob.isInWater();
    }
}
