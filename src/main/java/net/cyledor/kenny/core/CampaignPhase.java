package net.cyledor.kenny.core;

/** Broad campaign phases. Encounter progress is tracked separately in EncounterState. */
public enum CampaignPhase {
    /**
     * Derived by KennyRules from the day, the hunt start day and the sealed flag.
     */
    WARNING,
    ESCALATION,
    HUNT,
    SEALED
}
