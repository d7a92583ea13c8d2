/*
 * Holds every tunable setting of the mod as a public mutable field with its default value in the
 * initializer. get() loads one shared instance from kenny.json in the Fabric config folder on its
 * first call and returns that same object afterwards, so any field changed at run time is seen by
 * every later caller in the process. Loading parses the file with Gson; because the class has a
 * no-argument constructor, fields missing from the file keep these defaults. A missing or empty
 * file gets the defaults written out, while an unreadable or malformed file is left as it is and
 * defaults are used for that run only.
 */
package net.cyledor.kenny.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.cyledor.kenny.KennyMod;

/**
 * The mod's settings, read from config/kenny.json; a missing file is written with these defaults.
 * Times named Seconds are multiplied by 20 by their callers, Ticks are used as they are.
 */
public final class KennyConfig {
    /**
     * Pretty printing makes the written default file indented, with one field per line, so it can
     * be edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays null until the first get(); no shown code clears it, so the file is read at most once
     * per process and later edits on disk are not picked up.
     */
    private static KennyConfig instance;

    // Campaign and timing
    public int huntStartDay = 3;
    public boolean autoSpawnEnabled = true;
    public int initialWatchDelaySeconds = 60;
    public int initialSpawnDelaySeconds = 30;
    public int normalWatchDurationSeconds = 12;
    public int sleepWatchDurationSeconds = 8;
    public int lostTargetVanishSeconds = 30;
    public int respawnAfterLostTargetSeconds = 120;
    public int respawnAfterDeathSeconds = 300;
    public boolean vanishAfterCombatDeath = true;
    public int combatTagSeconds = 15;
    public int actionBarMessageGapTicks = 60;
    public int maxKennyGlobal = 1;

    // Spawning
    public double spawnMinDistanceFromPlayer = 20.0;
    public double spawnMaxDistanceFromPlayer = 40.0;
    public boolean enableSpawnSounds = true;
    public boolean enableSpawnParticles = true;
    public int spawnParticleMultiplier = 1;
    public boolean enableSpawnBlindness = true;
    public int spawnBlindnessSeconds = 3;

    // Stats and scaling
    public double firstEncounterHealth = 200.0;
    public double movementSpeed = 0.3;
    public double attackDamage = 8.0;
    public double attackKnockback = 1.5;
    public double awarenessRange = 64.0;
    public double escapeRange = 96.0;
    public double healthPerAdditionalPlayer = 0.5;
    public double damagePerAdditionalPlayer = 0.25;
    public double healthMultiplierPerDefeat = 1.25;
    public double damageMultiplierPerDefeat = 1.1;
    public double endHealthMultiplier = 2.0;
    public double endDamageMultiplier = 1.5;
    public double endSpeedMultiplier = 1.25;
    public int firstEncounterMinimumHits = 20;
    public int repeatEncounterMinimumHits = 30;
    public int endMinimumHits = 40;
    public double minimumHitReferenceDamage = 6.0;
    public boolean immuneToNonPlayerDamage = true;
    public boolean enableRetaliation = true;
    public boolean oneHitNonPlayerMobs = true;
    public boolean hostileMobAlliance = true;
    public boolean netherFireLavaImmunity = true;
    public boolean enableSwimAI = true;
    public float facingTurnSpeedDegrees = 30.0F;

    // Attacks
    public int attackCooldownTicks = 20;
    public boolean enableJumpAttack = true;
    public int jumpCooldownTicks = 60;
    public double jumpHorizontalSpeed = 1.2;
    public double jumpVerticalSpeed = 0.8;
    public double towerJumpApexClearance = 2.0;
    public double towerJumpAirCorrection = 0.15;
    public double towerJumpRunUpDistance = 4.0;
    public int towerJumpTargetLeadTicks = 10;
    public int towerJumpBreakRadius = 1;
    public boolean towerJumpBreakOnlyWhileAscending = true;
    public boolean towerJumpLandingSmashEnabled = true;
    public int towerJumpLandingSmashDepth = 2;
    public boolean enablePlayerThrow = true;
    public int playerThrowCooldownTicks = 200;
    public int playerThrowDelayTicks = 10;
    public double playerThrowHorizontalStrength = 2.0;
    public double playerThrowVerticalStrength = 1.2;
    public boolean enableTntThrow = true;
    public int tntThrowCooldownTicks = 160;
    public int tntFuseTicks = 40;
    public boolean enableMobThrow = true;
    public int mobThrowCooldownTicks = 200;
    public double mobThrowRange = 16.0;
    public double mobThrowSpeed = 1.6;
    public double mobThrowDamage = 6.0;
    public boolean enableFireballs = true;
    public int fireballCooldownTicks = 100;
    public boolean enableBlockBreaking = true;
    public boolean restrictBlockBreakingToTag = false;
    public int blockBreakCooldownTicks = 10;
    public int blockBreakHeight = 6;
    /**
     * Entries are compared as whole strings against Identifier.toString(), which has the form
     * namespace:path, so an entry must include its namespace to ever match. A list read from the
     * file replaces this one.
     */
    public List<String> blockBreakBlacklist = List.of("minecraft:bedrock", "minecraft:barrier",
            "minecraft:end_portal_frame", "minecraft:end_portal", "minecraft:end_gateway", "minecraft:command_block",
            "minecraft:reinforced_deepslate");
    public int chaseStuckTicks = 30;

    // Watches and stares
    public boolean enableStareEffects = true;
    public int stareBlindnessPulseTicks = 40;
    public int stareNauseaTicks = 100;
    public boolean enableChaseDarkness = true;
    public int chaseDarknessCooldownTicks = 200;

    // Sounds and particles
    public boolean enableFootstepSounds = true;
    public int footstepIntervalTicks = 8;
    public boolean enableChaseSounds = true;
    public int chaseSoundIntervalTicks = 60;
    public boolean enableIdleSounds = true;
    public int idleSoundIntervalTicks = 120;
    public boolean enableHeartbeat = true;
    public boolean enableJumpscareSounds = true;
    public boolean enableStaticSound = true;
    public boolean enableWhispers = true;
    public boolean enableAmbientSoulParticles = true;
    public int ambientSoulParticleIntervalTicks = 10;
    public int ambientSoulParticleCount = 4;

    // Messages
    public boolean enableDeathAnnouncements = true;
    public boolean enableEscapeTaunts = true;
    public boolean enableDimensionTaunts = true;

    // Sleep
    public boolean enableSleepEncounters = true;
    public int sleepPoseDelayTicks = 40;
    public int sleepWakeNauseaSeconds = 6;
    public int sleepWatchMaxAttempts = 2;
    public String sleepWatchMessages = "You are not alone.|Something is watching you sleep.|Open your eyes.";
    public boolean enableSleepTraps = true;
    public int sleepTrapStartDay = 2;
    public int sleepTrapTntChancePercent = 50;
    public int sleepTrapFuseTicks = 60;
    public String sleepTrapMessages = "Wake up.|He was here.|Did you hear that?";

    // Supplies
    public boolean enableDayOneSupply = true;
    public boolean enableSkyGifts = true;
    public int skyGiftPromptDelaySeconds = 10;
    public int skyGiftDropDelaySeconds = 10;
    public double skyGiftDropHeight = 30.0;
    public int skyGiftGraceSeconds = 60;
    public int dayOneKennyTotemCount = 1;
    public int dayOneDiamondCount = 3;
    public int dayOneIronIngotCount = 16;
    public int dayOneGoldenAppleCount = 2;
    public int dayOneMilkBucketCount = 1;
    public int dayOneEnchantedBookCount = 1;
    public int supplyArmorDurabilityMultiplier = 3;
    public int supplyArmorUnbreakingLevel = 3;
    public int kennyArmorDamageReductionPercent = 25;
    public boolean kennyArmorRequiresFullSet = false;

    // Rewards
    public boolean enableKennyTotemDrop = true;
    public int killGoldenAppleReward = 8;
    public int rewardPotionCount = 2;
    public int victoryDiamondReward = 64;
    public int victoryNetheriteReward = 8;

    // Kenny totem
    public boolean enableTotemSpeed = true;
    public int totemSpeedAmplifier = 1;
    public boolean enableTotemMobFear = true;
    public double totemMobFearRadius = 8.0;
    public boolean enableTotemRegeneration = true;
    public int totemRegenerationIntervalSeconds = 30;
    public int totemRegenerationDurationSeconds = 5;
    public int totemRegenerationAmplifier = 0;
    public int kennyTotemHealIntervalSeconds = 10;
    public double kennyTotemHealAmount = 2.0;
    public int kennyTotemBlindnessIntervalSeconds = 120;
    public int kennyTotemBlindnessDurationSeconds = 3;

    // Anomalies
    public boolean enableAmbientAnomalies = true;
    public boolean enableAnomalyParticles = true;
    public boolean enableAnomalyFootsteps = true;
    public int anomalyFootstepCount = 6;
    public boolean enableDoorAnomalies = true;
    public boolean enableLightningAnomalies = true;
    public int lightningAnomalyStartDay = 1;
    public int lightningAnomalyChancePercent = 25;
    public int lightningAnomalyCount = 3;
    public int lightningAnomalyMinimumDelayTicks = 2400;
    public int dayOneLightningEventLimit = 1;
    public boolean enableTntAnomalies = true;
    public int tntAnomalyStartDay = 2;
    public int tntAnomaliesDay2 = 1;
    public int tntAnomaliesDay3 = 2;
    public int tntAnomaliesDay4 = 3;
    public int tntAnomaliesDay5Plus = 4;
    public int tntAnomaliesInEnd = 3;
    public int tntAnomalyDayLengthTicks = 24000;
    public int tntAnomalyMinimumDelayTicks = 1200;
    public String tntAnomalyMessages = "Run.|Something hisses nearby.|Behind you.";

    /**
     * Because the method is synchronized, two threads making the first call cannot both run load
     * and end up holding different instances.
     */
    public static synchronized KennyConfig get() {
        if (instance == null) instance = load(FabricLoader.getInstance().getConfigDir().resolve("kenny.json"));
        return instance;
    }

    /**
     * This is an exact, case-sensitive lookup in the list; for example, the id minecraft:bedrock
     * matches the first default entry, but bedrock without its namespace matches nothing.
     */
    public boolean blockBreakBlacklisted(Identifier block) {
        return blockBreakBlacklist.contains(block.toString());
    }

    private static KennyConfig load(Path file) {
        KennyConfig config = null;
        // When the file is absent, reading is skipped and config stays null, which leads to the
        // write below.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, so an empty file is handled like a missing
                // one and is overwritten with the defaults.
                config = GSON.fromJson(reader, KennyConfig.class);
            } catch (IOException | RuntimeException e) {
                // Both I/O errors and Gson's parse exceptions, which are RuntimeExceptions, end up
                // here.
                KennyMod.LOGGER.error("Could not read {}, using defaults", file, e);
                // Returning at once skips the write below, so the user's broken file is not
                // overwritten; the defaults are used only for this run and are not saved.
                return new KennyConfig();
            }
        }
        if (config == null) {
            config = new KennyConfig();
            // createDirectories creates the config folder if it is missing and returns that
            // folder, and the file name is then resolved inside it, so a first start on a fresh
            // install can still write the file.
            try (Writer writer = Files.newBufferedWriter(Files.createDirectories(file.getParent()).resolve(file.getFileName()), StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
                KennyMod.LOGGER.info("Wrote default config to {}", file);
            } catch (IOException e) {
                // A failed write is only logged and the in-memory defaults are still returned, so
                // the game keeps running and the next start tries the write again.
                KennyMod.LOGGER.error("Could not write {}", file, e);
            }
        }
        return config;
    }
}
