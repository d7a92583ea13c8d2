/*
 * Declares and registers all of the mod's sound events as static constants. Each one is registered
 * under the mod's namespace with the field's lowercase name as its path. Registration happens
 * while the class is being initialized, in the order the fields are declared. initialize() only
 * logs a message. Calling it is still what forces the class to load, which registers every sound
 * before game code looks them up.
 */
package net.cyledor.kenny;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
	/**
	 * Each field's registration runs in declaration order on first class access. For example, this
	 * one becomes kenny:spawn_earth_rumble. A name repeated across fields would register the same
	 * id twice.
	 */
	public static final SoundEvent SPAWN_EARTH_RUMBLE = register("spawn_earth_rumble");
	public static final SoundEvent SPAWN_BONE_CREAK = register("spawn_bone_creak");
	public static final SoundEvent SPAWN_WET_GROWL = register("spawn_wet_growl");
	public static final SoundEvent BODY_SETTLE_THUD = register("body_settle_thud");
	public static final SoundEvent IDLE_BREATH_IN = register("idle_breath_in");
	public static final SoundEvent IDLE_BREATH_OUT = register("idle_breath_out");
	public static final SoundEvent FOOTSTEP_HEAVY_1 = register("footstep_heavy_1");
	public static final SoundEvent FOOTSTEP_HEAVY_2 = register("footstep_heavy_2");
	public static final SoundEvent FOOTSTEP_RUN_1 = register("footstep_run_1");
	public static final SoundEvent CLOTH_BONE_RATTLE = register("cloth_bone_rattle");
	public static final SoundEvent FOOTSTEP_RUN_2 = register("footstep_run_2");
	public static final SoundEvent ATTACK_WINDUP_GROWL = register("attack_windup_growl");
	public static final SoundEvent ATTACK_WHOOSH = register("attack_whoosh");
	public static final SoundEvent ATTACK_IMPACT_SLAM = register("attack_impact_slam");
	public static final SoundEvent BODY_RECOVER_CREAK = register("body_recover_creak");
	public static final SoundEvent JUMPSCARE_SILENCE_PULL = register("jumpscare_silence_pull");
	public static final SoundEvent JUMPSCARE_SCREAM = register("jumpscare_scream");
	public static final SoundEvent JUMPSCARE_LUNGE_WHOOSH = register("jumpscare_lunge_whoosh");
	public static final SoundEvent JUMPSCARE_CLOSE_SNAP = register("jumpscare_close_snap");
	public static final SoundEvent STARE_LOW_DRONE = register("stare_low_drone");
	public static final SoundEvent NECK_TWITCH_CREAK = register("neck_twitch_creak");
	public static final SoundEvent DEATH_CHOKE = register("death_choke");
	public static final SoundEvent DEATH_BONE_CRACK = register("death_bone_crack");
	public static final SoundEvent DEATH_GROUND_THUD = register("death_ground_thud");
	public static final SoundEvent DEATH_FINAL_BREATH = register("death_final_breath");
	public static final SoundEvent FOOT_CONTACT_SOFT = register("foot_contact_soft");
	public static final SoundEvent WEIGHT_SHIFT_THUD = register("weight_shift_thud");

	private ModSounds() {
	}

	/**
	 * Calling this static method triggers class initialization, so all of the fields above are
	 * registered by the time it returns. The log line confirms that this happened.
	 */
	public static void initialize() {
		KennyMod.LOGGER.info("Registered Kenny sounds.");
	}

	/**
	 * The registry key and the sound event share one identifier. createVariableRangeEvent makes
	 * the audible distance scale with the volume used at playback rather than using a fixed range.
	 */
	private static SoundEvent register(String name) {
		Identifier id = Identifier.fromNamespaceAndPath(KennyMod.MOD_ID, name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}
}
