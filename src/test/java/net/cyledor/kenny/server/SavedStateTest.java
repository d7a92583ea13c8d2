/*
 * Tests the saved campaign state in two ways. One test decodes a JSON save that leaves most fields
 * out. The other imports the older day and spawn records into a CampaignModel, including the
 * pending countdown.
 */
package net.cyledor.kenny.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.cyledor.kenny.core.CampaignModel;
import net.cyledor.kenny.core.EncounterState;

import org.junit.jupiter.api.Test;

class SavedStateTest {
    @Test
    void aPartialSaveDecodesWithTheDefaultsOfEveryMissingField() {
        // Only initialized and progress.day are given. Everything else must come back as a
        // default: hunt start day 3, WATCH_WAIT and zero defeats.
        KennySavedState saved = KennySavedState.CODEC.decode(JsonParser.parseString(
                "{\"initialized\": true, \"progress\": {\"day\": 2}}"), new ArrayList<>());
        assertTrue(saved.initialized());
        CampaignModel model = saved.restore();
        assertEquals(2, model.day());
        assertEquals(3, model.huntStartDay());
        assertEquals(EncounterState.WATCH_WAIT, model.encounter());
        assertEquals(0, model.defeats());
    }

    @Test
    void theMigrationMapsLegacyDaysKennyAndCountdowns() {
        UUID steve = UUID.randomUUID();
        LegacySavedState.Day day = new LegacySavedState.Day();
        day.initialized = true;
        day.day = 4;
        // 0 marks the hunt day as unset, so the fallback of 3 passed to importState is taken.
        day.huntStartDay = 0;
        day.defeats = 2;
        // A key that is not a UUID sits beside Steve's entry. Only Steve's gift for day 3 is
        // checked.
        day.gifts = Map.of(steve.toString(), 3, "not-a-uuid", 2);
        LegacySavedState.Spawn spawn = new LegacySavedState.Spawn();
        spawn.endUuid = UUID.randomUUID();
        // Both countdowns are set. The migration must carry the 600-tick retry over as a "spawn"
        // timer.
        spawn.respawnTicks = 200;
        spawn.retryTicks = 600;
        LegacySavedState.Migration migration = LegacySavedState.importState(day, spawn, 3);
        CampaignModel model = migration.model();
        assertEquals(3, model.huntStartDay(), "an unset hunt day takes the fallback");
        assertEquals(EncounterState.HUNTING, model.encounter(), "a saved Kenny on a hunt day is hunting");
        assertEquals(spawn.endUuid, model.canonicalKenny());
        assertEquals(2, model.defeats());
        assertTrue(model.giftDelivered(steve, 3));
        assertEquals(600, migration.remainingTicks());
        assertEquals("spawn", migration.timerKind());
        // A default Day with a default Spawn imports as null rather than as a model.
        assertNull(LegacySavedState.importState(new LegacySavedState.Day(), new LegacySavedState.Spawn(), 3));
    }
}
