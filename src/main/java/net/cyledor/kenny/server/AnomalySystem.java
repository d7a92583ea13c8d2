/*
 * Schedules per-player scare effects from the server tick: ambient sounds and footstep trails,
 * visual-only lightning rings, and primed TNT placed beside a participating player. Each
 * per-player timed effect lives both in a map from player UUID to its current entry and in a
 * priority queue ordered by due tick, then by a shared sequence counter. A popped queue entry acts
 * only if it is still identical to the map's value, so replacing or removing the map value cancels
 * it without searching the queue. tick must run every server tick; cancelPlayer, pauseForGift,
 * configReloaded and clear trim state between ticks. TNT runs on one global timer, and TNT spawned
 * for a target in the End is tracked apart so it can be removed near a living dragon.
 */
package net.cyledor.kenny.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.core.CampaignPhase;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyParticles;
import net.cyledor.kenny.util.KennyTargeting;

final class AnomalySystem {
    /**
     * Current ambient entry per player; a queued Due that is not this exact object (compared with
     * !=) is stale and gets skipped when popped.
     */
    private final Map<UUID, Due> ambient = new HashMap<>();
    private final Map<UUID, Due> lightning = new HashMap<>();
    private final PriorityQueue<Due> ambientDue = queue();
    private final PriorityQueue<Due> lightningDue = queue();
    private final Map<UUID, Footsteps> footsteps = new HashMap<>();
    /**
     * Footstep trails ordered by due tick, with the sequence number breaking ties so steps due on
     * the same tick fire in creation order.
     */
    private final PriorityQueue<Footsteps> footstepDue = new PriorityQueue<>(Comparator.comparingInt(Footsteps::dueTick).thenComparingLong(Footsteps::sequence));
    /**
     * TNT spawned by this system and still tracked, keyed by entity UUID; endTnt holds the subset
     * spawned for a target standing in the End.
     */
    private final Map<UUID, PrimedTnt> tnt = new HashMap<>();
    private final Map<UUID, PrimedTnt> endTnt = new HashMap<>();
    /**
     * One counter shared by all three queues, so every new entry sorts after older entries due on
     * the same tick.
     */
    private long sequence;
    /**
     * Server tick before which tickTnt returns at once; zero lets it run on the next call.
     */
    private int nextTntTick;
    /**
     * Last "day:inEnd" pair tickTnt saw; the empty start value never matches, so the first real
     * check only starts a wait.
     */
    private String tntContext = "";

    /**
     * A sealed campaign wipes everything, including live TNT. Pausing drops only footsteps:
     * ambient and lightning entries keep their due ticks, so any that fell due meanwhile fire on
     * the first unpaused tick and are then rescheduled from that tick.
     */
    void tick(KennyRuntime state, boolean paused) {
        if (state.campaign.sealed()) { clear(); return; }
        int now = state.server.getTickCount();
        if (paused) { footsteps.clear(); footstepDue.clear(); return; }
        if (now % 20 == 0) reconcilePlayers(state);
        tickAmbient(state, now);
        tickLightning(state, now);
        tickFootsteps(state, now);
        // Runs on every tenth tick, after all other effects for the tick have been handled.
        if (now % 10 == 0) protectDragon();
        tickTnt(state, now);
    }

    /**
     * Removes the player from all three maps and queues; removeIf walks each whole queue.
     */
    void cancelPlayer(UUID playerId) {
        ambient.remove(playerId); lightning.remove(playerId); footsteps.remove(playerId);
        ambientDue.removeIf(value -> value.playerId.equals(playerId));
        lightningDue.removeIf(value -> value.playerId.equals(playerId));
        footstepDue.removeIf(value -> value.playerId.equals(playerId));
    }

    /**
     * Only ever pushes the TNT timer later; for example nextTntTick 5000, untilTick 6000 and a
     * minimum delay of 1200 give 7200. Live TNT is discarded and forgotten.
     */
    void pauseForGift(int untilTick) {
        nextTntTick = Math.max(nextTntTick, untilTick + KennyConfig.get().tntAnomalyMinimumDelayTicks);
        for (PrimedTnt entity : tnt.values()) if (!entity.isRemoved()) entity.discard();
        tnt.clear(); endTnt.clear(); footsteps.clear(); footstepDue.clear();
    }

    /**
     * Disabling a kind clears its map, then both queues are filtered by identity against the maps,
     * so queue entries for cleared players go while kept ones stay. Footsteps are cleared with
     * ambient because only triggerAmbient starts them.
     */
    void configReloaded() {
        KennyConfig config = KennyConfig.get();
        if (!config.enableAmbientAnomalies) { ambient.clear(); footsteps.clear(); footstepDue.clear(); }
        if (!config.enableLightningAnomalies) lightning.clear();
        ambientDue.removeIf(value -> ambient.get(value.playerId) != value);
        lightningDue.removeIf(value -> lightning.get(value.playerId) != value);
        if (!config.enableTntAnomalies) {
            for (PrimedTnt entity : tnt.values()) if (!entity.isRemoved()) entity.discard();
            tnt.clear(); endTnt.clear(); nextTntTick = 0; tntContext = "";
        }
    }

    void clear() {
        ambient.clear(); lightning.clear(); ambientDue.clear(); lightningDue.clear(); footsteps.clear(); footstepDue.clear();
        for (PrimedTnt entity : tnt.values()) if (!entity.isRemoved()) entity.discard();
        tnt.clear(); endTnt.clear(); nextTntTick = 0; tntContext = "";
    }

    /**
     * Gives participating players who lack an entry a fresh ambient and lightning schedule and
     * cancels non-participants. A first lightning schedule uses only the minimum delay, while a
     * reschedule after firing adds a random extra.
     */
    private void reconcilePlayers(KennyRuntime state) {
        for (ServerPlayer player : state.server.getPlayerList().getPlayers()) {
            if (!KennyTargeting.participatingPlayer(player)) { cancelPlayer(player.getUUID()); continue; }
            if (KennyConfig.get().enableAmbientAnomalies && !ambient.containsKey(player.getUUID())) scheduleAmbient(state, player, ambientDelay(state, player));
            if (KennyConfig.get().enableLightningAnomalies && !lightning.containsKey(player.getUUID())) scheduleLightning(state, player, KennyConfig.get().lightningAnomalyMinimumDelayTicks);
        }
        // Only map keys go here; queue entries for departed players stay until popped and are then
        // skipped by the identity check.
        ambient.keySet().removeIf(id -> state.server.getPlayerList().getPlayer(id) == null);
        lightning.keySet().removeIf(id -> state.server.getPlayerList().getPlayer(id) == null);
    }

    private void tickAmbient(KennyRuntime state, int now) {
        while (!ambientDue.isEmpty() && ambientDue.peek().dueTick <= now) {
            Due due = ambientDue.remove();
            if (ambient.get(due.playerId) != due) continue;
            // The map value is removed before triggering so the scheduleAmbient call below
            // installs a fresh entry.
            ambient.remove(due.playerId, due);
            ServerPlayer player = state.server.getPlayerList().getPlayer(due.playerId);
            if (!KennyTargeting.participatingPlayer(player) || !KennyConfig.get().enableAmbientAnomalies) continue;
            triggerAmbient(player);
            // If the player no longer qualifies no entry is written, and reconcilePlayers adds one
            // again within 20 ticks once they qualify.
            scheduleAmbient(state, player, ambientDelay(state, player));
        }
    }

    private void tickLightning(KennyRuntime state, int now) {
        while (!lightningDue.isEmpty() && lightningDue.peek().dueTick <= now) {
            Due due = lightningDue.remove();
            if (lightning.get(due.playerId) != due) continue;
            lightning.remove(due.playerId, due);
            ServerPlayer player = state.server.getPlayerList().getPlayer(due.playerId);
            if (!KennyTargeting.participatingPlayer(player) || !KennyConfig.get().enableLightningAnomalies) continue;
            int minimum = KennyConfig.get().lightningAnomalyMinimumDelayTicks;
            // The next delay falls in minimum to 2*minimum-1, for example 6000 gives 6000 to
            // 11999; Math.max keeps nextInt from receiving zero when the minimum is 0.
            scheduleLightning(state, player, minimum + player.getRandom().nextInt(Math.max(1, minimum)));
            // Rescheduling happens before the trigger, so a day, chance or limit gate inside
            // triggerLightning skips only this strike and never the schedule.
            triggerLightning(state, player);
        }
    }

    private void tickFootsteps(KennyRuntime state, int now) {
        while (!footstepDue.isEmpty() && footstepDue.peek().dueTick <= now) {
            Footsteps step = footstepDue.remove();
            // A trail replaced by a newer one for the same player is dropped here.
            if (footsteps.get(step.playerId) != step) continue;
            ServerPlayer player = state.server.getPlayerList().getPlayer(step.playerId);
            if (!KennyTargeting.participatingPlayer(player) || !KennyConfig.get().enableAmbientAnomalies || !KennyConfig.get().enableAnomalyFootsteps) {
                footsteps.remove(step.playerId, step); continue;
            }
            player.level().playSound(null, step.position.x, step.position.y, step.position.z, SoundEvents.STONE_STEP, SoundSource.HOSTILE, 0.8f, 0.75f + player.getRandom().nextFloat() * 0.2f);
            // remaining counts this step too, so a count of 1 or less plays a single step.
            if (step.remaining <= 1) { footsteps.remove(step.playerId, step); continue; }
            // Each step drifts up to 0.75 blocks on x and z and keeps its height, with the next
            // step six ticks later.
            Vec3 nextPosition = step.position.add((player.getRandom().nextDouble() - 0.5) * 1.5, 0, (player.getRandom().nextDouble() - 0.5) * 1.5);
            Footsteps next = new Footsteps(step.playerId, nextPosition, step.remaining - 1, now + 6, sequence++);
            footsteps.put(step.playerId, next); footstepDue.add(next);
        }
    }

    private void triggerAmbient(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 position = soundPosition(player);
        KennyConfig config = KennyConfig.get();
        // One in three when footsteps are on. The trail is due on the current tick, and
        // tickFootsteps runs after tickAmbient, so its first step sounds in this same tick.
        if (config.enableAnomalyFootsteps && player.getRandom().nextInt(3) == 0) {
            Footsteps first = new Footsteps(player.getUUID(), position, config.anomalyFootstepCount, level.getServer().getTickCount(), sequence++);
            footsteps.put(player.getUUID(), first); footstepDue.add(first);
            return;
        }
        // Otherwise one in eight for a door sound. Only when both are skipped do particles play
        // with one of thirteen sounds, each equally likely.
        if (config.enableDoorAnomalies && player.getRandom().nextInt(8) == 0) {
            level.playSound(null, position.x, position.y, position.z, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.HOSTILE, 1.0f, 0.72f + player.getRandom().nextFloat() * 0.18f);
            return;
        }
        KennyParticles.anomalyBehindPlayer(level, player);
        SoundEvent sound = switch (player.getRandom().nextInt(13)) {
            case 0 -> KennySounds.KENNY_FAKE_FOOTSTEPS; case 1 -> KennySounds.KENNY_WHISPER; case 2 -> KennySounds.KENNY_CREEPY_RAMBLE;
            case 3 -> KennySounds.KENNY_HEARTBEAT_PANIC; case 4 -> KennySounds.KENNY_SCREAM; case 5 -> KennySounds.WHISPER_ISEE;
            case 6 -> KennySounds.WHISPER_WARNING; case 7 -> KennySounds.WHISPER_DIAMOND; case 8 -> KennySounds.WHISPER_INTRO;
            case 9 -> KennySounds.SLEEP_WATCH; case 10 -> KennySounds.STATIC_SHORT; case 11 -> KennySounds.SPAWN_ANOMALY; default -> KennySounds.WHISPER_TIMEOUT;
        };
        double distance = position.distanceTo(player.position());
        // Volume drops 0.08 per block from 1.15 and is clamped, for example 5 blocks gives 0.75,
        // 12 blocks gives 0.19 raised to 0.35, and 1 block gives 1.07 cut to 0.95.
        float volume = (float) Math.clamp(1.15 - distance * 0.08, 0.35, 0.95);
        if (sound == KennySounds.KENNY_HEARTBEAT_PANIC) volume *= 0.75f;
        // Within 3 blocks pitch stays between 0.72 and 0.84, otherwise between 0.88 and 1.12.
        float pitch = distance < 3.0 ? 0.72f + player.getRandom().nextFloat() * 0.12f : 0.88f + player.getRandom().nextFloat() * 0.24f;
        KennySounds.play(level, position.x, position.y, position.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private void triggerLightning(KennyRuntime state, ServerPlayer player) {
        KennyConfig config = KennyConfig.get();
        // In the End the start day, the chance roll and the campaign's daily claim are all
        // bypassed.
        boolean end = player.level().dimension().equals(Level.END);
        int day = state.campaign.day();
        if (!end && day < config.lightningAnomalyStartDay) return;
        if (!end && player.getRandom().nextInt(100) >= config.lightningAnomalyChancePercent) return;
        if (!end && !state.campaign.claimLightning(day, config.dayOneLightningEventLimit)) return;
        ServerLevel level = player.level();
        for (int i = 0; i < config.lightningAnomalyCount; i++) {
            // Strikes land at a random angle 4 to 14 blocks from the player. The probe uses the
            // player's height only for the loaded check, and the bolt is placed on the heightmap
            // surface of that column.
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 4.0 + player.getRandom().nextDouble() * 10.0;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * radius);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * radius);
            BlockPos probe = new BlockPos(x, player.getBlockY(), z);
            if (!level.isLoaded(probe)) continue;
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
            if (bolt == null) continue;
            bolt.setVisualOnly(true);
            bolt.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
            level.addFreshEntity(bolt);
        }
    }

    /**
     * When the timer allows, picks a target, and an End player always wins. Otherwise it rotates
     * through players in UUID order once per second of ticks, then spaces spawns across the day by
     * that day's limit.
     */
    private void tickTnt(KennyRuntime state, int now) {
        KennyConfig config = KennyConfig.get();
        if (!config.enableTntAnomalies || now < nextTntTick) return;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : state.server.getPlayerList().getPlayers()) if (KennyTargeting.participatingPlayer(player)) players.add(player);
        // With no participants it retries in 20 ticks.
        if (players.isEmpty()) { nextTntTick = now + 20; return; }
        players.sort(Comparator.comparing(Entity::getUUID));
        ServerPlayer target = null;
        for (ServerPlayer player : players) if (player.level().dimension().equals(Level.END)) { target = player; break; }
        // floorMod keeps the index in range, for example tick 4020 with 3 players gives 201 mod 3,
        // which is 0.
        if (target == null) target = players.get(Math.floorMod(now / 20, players.size()));
        boolean end = target.level().dimension().equals(Level.END);
        int limit = tntLimit(state.campaign.day(), end, config);
        String context = state.campaign.day() + ":" + end;
        // When the day or End state changes, this tick only records it and waits the minimum
        // delay, so nothing spawns on the change tick.
        if (!context.equals(tntContext)) { tntContext = context; nextTntTick = now + config.tntAnomalyMinimumDelayTicks; return; }
        if (limit <= 0) { nextTntTick = now + 200; return; }
        // Spacing is the day length over the limit unless the minimum is larger, for example 24000
        // over 4 gives 6000 ticks.
        nextTntTick = now + Math.max(config.tntAnomalyMinimumDelayTicks, config.tntAnomalyDayLengthTicks / limit);
        spawnTnt(state, target, end, limit);
    }

    private void spawnTnt(KennyRuntime state, ServerPlayer player, boolean end, int limit) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 0.001) look = new Vec3(0, 0, 1);
        // The spot is 2 blocks behind the player on the flattened look vector, which falls back to
        // +z when looking straight up or down.
        Vec3 preferred = player.position().subtract(look.normalize().scale(2.0));
        if (end) {
            List<EnderDragon> dragons = level.getEntitiesOfClass(EnderDragon.class, new AABB(preferred, preferred).inflate(16), LivingEntity::isAlive);
            // A living dragon within 16 blocks moves the spot 18 blocks from the dragon, on the
            // horizontal line toward the player.
            if (!dragons.isEmpty()) { Vec3 away = player.position().subtract(dragons.getFirst().position()).multiply(1, 0, 1); if (away.lengthSqr() < 0.01) away = look.scale(-1); preferred = dragons.getFirst().position().add(away.normalize().scale(18.0)); }
        }
        Vec3 position = safeTntPosition(level, preferred);
        if (position == null) return;
        PrimedTnt entity = new PrimedTnt(level, position.x, position.y + 0.10, position.z, null);
        entity.setFuse(KennyConfig.get().tntFuseTicks);
        if (!level.addFreshEntity(entity)) return;
        // The campaign claim comes after a successful spawn, and a refused claim discards the
        // entity, so the campaign holds the final count against the limit.
        if (!state.campaign.claimTntAnomaly(end, state.campaign.day(), limit)) { entity.discard(); return; }
        tnt.put(entity.getUUID(), entity);
        if (end) endTnt.put(entity.getUUID(), entity);
        // Config messages are split on "|", trimmed and stripped of blanks, so "Run | Hide||"
        // yields Run and Hide; one is picked at random.
        String[] messages = Arrays.stream(KennyConfig.get().tntAnomalyMessages.split("\\|")).map(String::trim).filter(value -> !value.isEmpty()).toArray(String[]::new);
        if (messages.length > 0) state.message(player, 0, null, Component.literal(messages[player.getRandom().nextInt(messages.length)]));
        state.persist();
    }

    /**
     * End TNT that is gone is forgotten. End TNT whose box, widened by 16 blocks, holds a living
     * dragon is discarded. Afterwards any removed entity, such as exploded overworld TNT, leaves
     * the main map.
     */
    private void protectDragon() {
        endTnt.entrySet().removeIf(entry -> {
            PrimedTnt entity = entry.getValue();
            if (entity.isRemoved() || !entity.isAlive()) { tnt.remove(entry.getKey()); return true; }
            ServerLevel level = (ServerLevel) entity.level();
            if (!level.getEntitiesOfClass(EnderDragon.class, entity.getBoundingBox().inflate(16.0), LivingEntity::isAlive).isEmpty()) { entity.discard(); tnt.remove(entry.getKey()); return true; }
            return false;
        });
        tnt.entrySet().removeIf(entry -> entry.getValue().isRemoved());
    }

    /**
     * Scans squares of radius 0 to 3 around the origin, and within each column heights -2 to +4
     * from the lowest. It returns the first block with air at it and above it and a non-air block
     * below it, at its bottom centre, or null if none is found or the origin is unloaded or
     * outside the border.
     */
    private Vec3 safeTntPosition(ServerLevel level, Vec3 preferred) {
        BlockPos origin = BlockPos.containing(preferred);
        if (!level.isLoaded(origin) || !level.getWorldBorder().isWithinBounds(origin)) return null;
        for (int radius = 0; radius <= 3; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) for (int dy = -2; dy <= 4; dy++) {
            BlockPos position = origin.offset(dx, dy, dz);
            if (!level.isLoaded(position) || !level.getWorldBorder().isWithinBounds(position) || !level.getBlockState(position).isAir() || !level.getBlockState(position.above()).isAir() || level.getBlockState(position.below()).isAir()) continue;
            return Vec3.atBottomCenterOf(position);
        }
        return null;
    }

    /**
     * The End ignores the day. Day 1 and days before the start day give 0, which makes tickTnt
     * wait 200 ticks.
     */
    private int tntLimit(int day, boolean end, KennyConfig config) {
        if (end) return config.tntAnomaliesInEnd;
        if (day < config.tntAnomalyStartDay || day <= 1) return 0;
        if (day == 2) return config.tntAnomaliesDay2;
        if (day == 3) return config.tntAnomaliesDay3;
        if (day == 4) return config.tntAnomaliesDay4;
        return config.tntAnomaliesDay5Plus;
    }

    /**
     * Progress runs from 0 on day 1 to 1 on day huntStartDay-1. With huntStartDay 5, day 1 gives
     * 420 to 839 ticks, day 2 gives 367 plus up to 379, day 4 gives 260 to 559, and the hunt phase
     * gives 140 to 399.
     */
    private int ambientDelay(KennyRuntime state, ServerPlayer player) {
        double progress = Math.clamp((state.campaign.day() - 1.0) / Math.max(1.0, state.campaign.huntStartDay() - 2.0), 0.0, 1.0);
        int minimum = state.campaign.phase() == CampaignPhase.HUNT ? 140 : (int) Math.round(420.0 + (260.0 - 420.0) * progress);
        int random = state.campaign.phase() == CampaignPhase.HUNT ? 260 : (int) Math.round(420.0 + (300.0 - 420.0) * progress);
        return minimum + player.getRandom().nextInt(Math.max(1, random));
    }

    /**
     * Overwrites any current entry, which turns the old queued one stale.
     */
    private void scheduleAmbient(KennyRuntime state, ServerPlayer player, int delay) {
        Due value = new Due(player.getUUID(), state.server.getTickCount() + delay, sequence++);
        ambient.put(player.getUUID(), value); ambientDue.add(value);
    }

    private void scheduleLightning(KennyRuntime state, ServerPlayer player, int delay) {
        Due value = new Due(player.getUUID(), state.server.getTickCount() + delay, sequence++);
        lightning.put(player.getUUID(), value); lightningDue.add(value);
    }

    /**
     * Picks one of four distance bands behind the player, from 1.2 out to 16 blocks. It adds a
     * sideways offset of 0.5 plus up to min(4, back*0.55) to a random side along the horizontal
     * perpendicular (-z, 0, x), so 2 blocks back allows up to 1.6 sideways, and raises the point
     * 0.4.
     */
    private Vec3 soundPosition(ServerPlayer player) {
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (look.lengthSqr() < 0.001) look = new Vec3(0.0, 0.0, 1.0);
        look = look.normalize();
        double back = switch (player.getRandom().nextInt(4)) {
            case 0 -> 1.2 + player.getRandom().nextDouble() * 0.8;
            case 1 -> 2.8 + player.getRandom().nextDouble() * 1.8;
            case 2 -> 6.0 + player.getRandom().nextDouble() * 3.0;
            default -> 10.0 + player.getRandom().nextDouble() * 6.0;
        };
        double sideDistance = (player.getRandom().nextBoolean() ? 1.0 : -1.0) * (0.5 + player.getRandom().nextDouble() * Math.min(4.0, back * 0.55));
        Vec3 side = new Vec3(-look.z, 0.0, look.x).scale(sideDistance);
        return player.position().subtract(look.scale(back)).add(side).add(0.0, 0.4, 0.0);
    }

    /**
     * Earlier due tick first, then lower sequence, matching the footstep queue's order.
     */
    private static PriorityQueue<Due> queue() { return new PriorityQueue<>(Comparator.comparingInt(Due::dueTick).thenComparingLong(Due::sequence)); }
    private record Due(UUID playerId, int dueTick, long sequence) {}
    private record Footsteps(UUID playerId, Vec3 position, int remaining, int dueTick, long sequence) {}
}
