// Stand-in for Minecraft's ServerPlayer: a connected player: game mode, bed, messages, moving between levels.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.loader.impl.MixinHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final List<String> messages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private BlockPos sleepingPos;
    private int sleepCounter;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    /** The player object that replaces a dead one: same name, id and game mode. */
    public ServerPlayer(ServerLevel level, ServerPlayer old) {
        this(level, old.getName().getString());
        gameMode = old.gameMode;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Kept for tests as "chat: ..." or "actionbar: ..." and printed. */
    public void sendSystemMessage(Component message, boolean overlay) {
        String kind = overlay ? "actionbar" : "chat";
        String text = message.getString();
        messages.add(kind + ": " + text);
        MinecraftServer.log("[" + kind + " " + getName().getString() + "] " + text);
    }

    public List<String> receivedMessages() {
        return messages;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType mode) {
        gameMode = mode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Ticks the player, counts its time in bed, then runs the mods' tick hooks. */
    @Override
    public void tick() {
        super.tick();
        if (isSleeping() && sleepCounter < 100) sleepCounter++;
        MixinHooks.fire(this, "tick", "TAIL");
    }

    /** The player's damage path: the mods may change the amount at its start (HEAD); a hit taken is printed. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        amount = MixinHooks.modifyVariable(this, "hurtServer", "HEAD", amount, level, source);
        if (!super.hurtServer(level, source, amount)) return false;
        MinecraftServer.log(String.format("[damage] %s takes %.2f (%s%s), health %.1f", getName().getString(), amount, source.type().location().getPath(),
                source.getEntity() == null ? "" : " by " + BuiltInRegistries.ENTITY_TYPE.getKey(source.getEntity().getType()), getHealth()));
        return true;
    }

    @Override
    public void die(DamageSource source) {
        stopSleepInBed(true, true);
        MinecraftServer.log("[server] " + getName().getString() + " died");
        super.die(source);
    }

    /** Lies down in a bed at the position (the bed is where the player stands); the mods hear of it. */
    public void startSleepInBed(BlockPos bed) {
        // Only a player already sleeping or dead is refused here. The real ServerPlayer also
        // checks the bed, the time of day and nearby monsters, and returns the problem.
        if (isSleeping() || !isAlive()) return;
        sleepingPos = bed.immutable();
        sleepCounter = 0;
        setDeltaMovement(Vec3.ZERO);
        MinecraftServer.log("[server] " + getName().getString() + " sleeps in a bed at " + MinecraftServer.at(bed));
        EntitySleepEvents.START_SLEEPING.invoker().onStartSleeping(this, sleepingPos);
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        // Both arguments are ignored here. In the game they decide whether the player wakes at
        // once and whether the level's count of sleepers is updated.
        if (!isSleeping()) return;
        sleepingPos = null;
        sleepCounter = 0;
        MinecraftServer.log("[server] " + getName().getString() + " gets up");
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    /** In bed for the 100 ticks it takes before the night may be skipped. */
    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    public void teleportTo(double x, double y, double z) {
        stopSleepInBed(true, true);
        snapTo(x, y, z, getYRot(), getXRot());
        setDeltaMovement(Vec3.ZERO);
    }

    /** Moves to the spawn of another level; the mods hear of it. */
    public void teleportTo(ServerLevel destination) {
        ServerLevel origin = level();
        if (origin == destination) return;
        stopSleepInBed(true, true);
        origin.removePlayer(this);
        setLevel(destination);
        moveToSpawn(destination);
        destination.addNewPlayer(this);
        MinecraftServer.log("[server] " + getName().getString() + " travels to " + destination.dimension().location() + " at " + MinecraftServer.at(blockPosition()));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, destination);
    }

    /** Stands on the lowest floor at 0,0 with two blocks of room above it. */
    public void moveToSpawn(ServerLevel level) {
        int y = level.getMinY() + 1;
        while (y < level.getMaxY() && !(solid(level, y - 1) && !solid(level, y) && !solid(level, y + 1))) y++;
        snapTo(0.5, y, 0.5, 0, 0);
        setDeltaMovement(Vec3.ZERO);
    }

    private static boolean solid(ServerLevel level, int y) {
        BlockPos pos = new BlockPos(0, y, 0);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
