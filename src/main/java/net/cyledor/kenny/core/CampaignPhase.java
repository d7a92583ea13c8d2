package net.cyledor.kenny.core;

/**
 * Broad campaign phases, derived by KennyRules from the day, the hunt start day and the sealed
 * flag. Encounter progress is tracked separately in EncounterState.
 */
public enum CampaignPhase {
    WARNING,
    ESCALATION,
    HUNT,
    SEALED
}
