package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.compat.TechniqueScanner;

class DiscoveryTest {
    @Test
    void everyModFileIsScannedForTechniquesAndMoves() throws Exception {
        TestGame.start("discovery", null);
        Map<String, Path> sources = TechniqueScanner.scanTechniqueSources();
        assertEquals(Set.of("Star Rage", "Cursed Speech", "Frost Calm", "Melee", "CE", "Weapon"), sources.keySet());
        assertEquals("cursedfate-1.0.0.jar", sources.get("Star Rage").getFileName().toString());
        assertEquals("frostcalm-addon-1.0.0.jar", sources.get("Frost Calm").getFileName().toString());

        assertEquals(Set.of(8, 9), TechniqueScanner.catalogMoves("Melee").keySet());
        assertEquals(Set.of(14, 15), TechniqueScanner.catalogMoves("CE").keySet());
        assertEquals(Set.of(20, 21), TechniqueScanner.catalogMoves("Weapon").keySet());
        assertEquals(Set.of(70, 71, 72, 73, 74), TechniqueScanner.catalogMoves("Star Rage").keySet());
        assertEquals("Event Horizon", TechniqueScanner.moveName("Star Rage", 74));

        MoveScanner.MoveInfo lance = TechniqueScanner.catalogMoves("Frost Calm").get(113);
        assertEquals("Frost Lance", lance.name);
        assertEquals(Set.of("chant", "flow", "chant+flow"), lance.supportedVariants);
    }
}
