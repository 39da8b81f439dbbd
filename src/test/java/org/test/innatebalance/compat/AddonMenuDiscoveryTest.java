/*
 * Checks how two menu snapshots of an addon technique are compared: changedEntries returns the
 * entries of the later snapshot that are valid and differ from the earlier one. It returns nothing
 * when there is no earlier snapshot or the technique is "None".
 */
package org.test.innatebalance.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.compat.AddonMenuDiscovery.Entry;
import org.test.innatebalance.compat.AddonMenuDiscovery.Snapshot;

class AddonMenuDiscoveryTest {
    @Test
    void onlyValidEntriesThatDifferFromTheLastSnapshotOfAnInnateTechniqueAreChanged() {
        Entry lance = new Entry(1, 113, "Frost Lance", 3);
        Entry bloom = new Entry(2, 119, "Glacier Bloom", 1);
        // Slots 2 and 3 start empty; later, slot 2 gets Glacier Bloom (119) and slot 3 gets id
        // 112. Only the bloom is reported.
        Snapshot before = new Snapshot("Frost Calm", List.of(lance, new Entry(2, 0, "", 0), new Entry(3, 0, "", 0)));
        Snapshot after = new Snapshot("Frost Calm", List.of(lance, bloom, new Entry(3, 112, "Low Id", 0)));
        assertEquals(List.of(bloom), AddonMenuDiscovery.changedEntries(before, after));
        assertEquals(List.of(), AddonMenuDiscovery.changedEntries(null, after));
        assertEquals(List.of(), AddonMenuDiscovery.changedEntries(before, new Snapshot("None", after.entries())));
        Entry flagsOnly = new Entry(1, 113, "Frost Lance", 1);
        // A change in the last number alone, here 3 to 1, is enough to report an entry.
        assertEquals(List.of(flagsOnly), AddonMenuDiscovery.changedEntries(after, new Snapshot("Frost Calm", List.of(flagsOnly, bloom))));

        // Ids up to 65535 are valid, and a name that starts with "/" is not.
        assertTrue(AddonMenuDiscovery.valid(new Entry(1, 65535, "Frost Lance", 0)));
        assertFalse(AddonMenuDiscovery.valid(new Entry(1, 65536, "Frost Lance", 0)));
        assertFalse(AddonMenuDiscovery.valid(new Entry(1, 113, "/cmd", 0)));
        // The section-sign colour codes are dropped, and the text after the "|" separator is cut
        // off.
        assertEquals("Glacier Bloom", AddonMenuDiscovery.menuName("\u00a7bGlacier Bloom \u00a77| Chant"));
    }
}
