package net.cyledor.kenny.core;

/**
 * Encounter states of the campaign entity; transitions are validated by CampaignModel.
 */
public enum EncounterState {
    WATCH_WAIT,
    WATCH_ACTIVE,
    SPAWN_WAIT,
    SPAWNING,
    HUNTING,
    LOST_TARGET,
    DYING,
    RESPAWN_WAIT,
    HANDOFF_WAIT,
    /**
     * SEALED is terminal; legal() allows no transition out of it.
     */
    SEALED
}
