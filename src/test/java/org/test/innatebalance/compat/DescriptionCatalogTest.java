package org.test.innatebalance.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DescriptionCatalogTest {
    /**
     * Picks the first jar whose file name starts with "cursedfate-", and orElseThrow fails the
     * test if there is none. Try-with-resources closes the directory stream from Files.list.
     */
    private static Map<String, Map<Integer, MoveScanner.MoveInfo>> catalog() throws IOException {
        try (Stream<Path> jars = Files.list(Path.of(System.getProperty("innatebalance.mods")))) {
            return DescriptionCatalog.read(jars.filter(jar -> jar.getFileName().toString().startsWith("cursedfate-"))
                    .findFirst().orElseThrow());
        }
    }

    @Test
    void theProcedureIsRunForEachMenuTechniqueAndStyle() throws IOException {
        Map<String, Map<Integer, MoveScanner.MoveInfo>> catalog = catalog();
        // Melee, CE and Weapon are the shared categories; Star Rage and Cursed Speech are the
        // techniques.
        assertEquals(Set.of("Melee", "CE", "Weapon", "Star Rage", "Cursed Speech"), catalog.keySet());
        // Shared moves stay under their category and do not leak into the techniques.
        assertEquals(Set.of(70, 71, 72, 73, 74), catalog.get("Star Rage").keySet());
        assertEquals("Heavy Punch", catalog.get("Melee").get(8).name);

        MoveScanner.MoveInfo orb = catalog.get("Star Rage").get(70);
        assertTrue(orb.supportsChant && orb.supportsFlow && orb.recognizedDamage);
        assertTrue(catalog.get("Star Rage").get(71).supportsMaxOutput);
        // Star Rage move 73 and CE move 15 are read without recognised damage, unlike the orb
        // (70).
        assertFalse(catalog.get("Star Rage").get(73).recognizedDamage);
        assertFalse(catalog.get("CE").get(15).recognizedDamage);
        // The flow line of Crush exists only in style 2, read through the HRNum field.
        assertTrue(catalog.get("Cursed Speech").get(62).supportsFlow);
    }
}
