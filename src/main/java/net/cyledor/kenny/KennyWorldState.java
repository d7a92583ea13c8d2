/*
 * Per-world progress flags and counters, saved through Minecraft's SavedData. One instance is kept
 * in the overworld's data storage and is written back to the save when marked dirty. Static
 * helpers look up that instance from any ServerLevel. Instance accessors work on a state that has
 * already been fetched.
 */
package net.cyledor.kenny;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class KennyWorldState extends SavedData {
	/**
	 * The codec reads each field with a default: false, false, 0 and 0L. A save that lacks a field
	 * still loads with these values. The field order in group(...) must match the parameter order
	 * of the private constructor.
	 */
	private static final SavedDataType<KennyWorldState> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath(KennyMod.MOD_ID, "kenny_world_state"),
		KennyWorldState::new,
		RecordCodecBuilder.create(instance -> instance.group(
			Codec.BOOL.fieldOf("kennyDefeated").orElse(false).forGetter(state -> state.kennyDefeated),
			Codec.BOOL.fieldOf("firstScreechTriggered").orElse(false).forGetter(state -> state.firstScreechTriggered),
			Codec.INT.fieldOf("globalHorrorLevel").orElse(0).forGetter(state -> state.globalHorrorLevel),
			Codec.LONG.fieldOf("lastMajorEncounterTime").orElse(0L).forGetter(state -> state.lastMajorEncounterTime)
		).apply(instance, KennyWorldState::new)),
		DataFixTypes.SAVED_DATA_MAP_DATA
	);

	private boolean kennyDefeated;
	private boolean firstScreechTriggered;
	private int globalHorrorLevel;
	private long lastMajorEncounterTime;

	public KennyWorldState() {
		this(false, false, 0, 0L);
	}

	private KennyWorldState(boolean kennyDefeated, boolean firstScreechTriggered, int globalHorrorLevel, long lastMajorEncounterTime) {
		this.kennyDefeated = kennyDefeated;
		this.firstScreechTriggered = firstScreechTriggered;
		this.globalHorrorLevel = globalHorrorLevel;
		this.lastMajorEncounterTime = lastMajorEncounterTime;
	}

	/**
	 * The state is always taken from the overworld, whatever level is passed in, so every
	 * dimension reads and writes one shared instance. computeIfAbsent builds a fresh all-default
	 * state on first use.
	 */
	public static KennyWorldState getOrCreate(ServerLevel world) {
		return world.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public static boolean isDefeated(ServerLevel world) {
		return getOrCreate(world).kennyDefeated;
	}

	/**
	 * Without setDirty the changed flag would stay in memory but would not be written when the
	 * world saves.
	 */
	public static void setDefeated(ServerLevel world, boolean value) {
		KennyWorldState state = getOrCreate(world);
		state.kennyDefeated = value;
		state.setDirty();
	}

	public static boolean isFirstScreechTriggered(ServerLevel world) {
		return getOrCreate(world).firstScreechTriggered;
	}

	public static void setFirstScreechTriggered(ServerLevel world, boolean value) {
		KennyWorldState state = getOrCreate(world);
		state.firstScreechTriggered = value;
		state.setDirty();
	}

	public int getGlobalHorrorLevel() {
		return globalHorrorLevel;
	}

	/**
	 * Every setter calls setDirty. Writing the fields directly would skip the save.
	 */
	public void setGlobalHorrorLevel(int globalHorrorLevel) {
		this.globalHorrorLevel = globalHorrorLevel;
		this.setDirty();
	}

	public long getLastMajorEncounterTime() {
		return lastMajorEncounterTime;
	}

	public void setLastMajorEncounterTime(long lastMajorEncounterTime) {
		this.lastMajorEncounterTime = lastMajorEncounterTime;
		this.setDirty();
	}
}
