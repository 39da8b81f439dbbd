/*
 * Checks how MoveConfigFormat reads the move config JSON. The root is either an object with a
 * "techniques" field or, in the legacy form, keyed directly by technique name. Both give a
 * technique map and a global cursed-energy multiplier. The test also checks the clamps for stored
 * multipliers and costs.
 */
package org.test.innatebalance.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class MoveConfigFormatTest {
    private static MoveConfigFormat.ParsedRoot parse(String json) {
        // Gson's JsonParser reads leniently, which lets the NaN literal below through to the
        // format code.
        return MoveConfigFormat.parseRootElement(JsonParser.parseString(json), new Gson());
    }

    @Test
    void theTechniquesLayoutRepairsItsGlobalAndToleratesNull() {
        // A negative global becomes 0 and a NaN one becomes 1, while null techniques give an empty
        // map.
        assertEquals(0.0, parse("{\"techniques\": null, \"globalCursedEnergyMultiplier\": -2}").globalCursedEnergyMultiplier());
        assertTrue(parse("{\"techniques\": null}").techniques().isEmpty());
        MoveConfigFormat.ParsedRoot root = parse("{\"techniques\": {\"A\": {\"moves\": {}}}, \"globalCursedEnergyMultiplier\": NaN}");
        assertEquals(1.0, root.globalCursedEnergyMultiplier());
        assertEquals(Set.of("A"), root.techniques().keySet());
    }

    @Test
    void theLegacyLayoutMigratesOldFlagsAndMultipliersIntoVariants() {
        // In the legacy form, old flags and per-variant multipliers become variant keys.
        // supportsChant plus flowMultiplier gives chant, flow and their pair, and a lone
        // maxOutputMultiplier gives maximum. A non-null supportedVariants list takes the place of
        // the flags, and a null one does not.
        MoveConfigFormat.ParsedRoot root = parse("""
                {"A": {"moves": {
                  "1": {"supportsChant": true, "flowMultiplier": 1.3, "supportedVariants": null},
                  "2": {"maxOutputMultiplier": 2.0},
                  "3": {"supportsChant": true, "supportedVariants": ["crouch"]}}}}
                """);
        // The legacy root has no global, so the default of 1 is used.
        assertEquals(1.0, root.globalCursedEnergyMultiplier());
        var moves = root.techniques().get("A").moves;
        assertEquals(Set.of("chant", "flow", "chant+flow"), moves.get("1").supportedVariants);
        assertEquals(Set.of("maximum"), moves.get("2").supportedVariants);
        assertEquals(Set.of("crouch"), moves.get("3").supportedVariants);
        // The old multiplier's value, 2.0, is not carried into variantMultipliers.
        assertTrue(moves.get("2").variantMultipliers.isEmpty());
    }

    @Test
    void sanitizersClampWhatTheFileCanHold() {
        // A multiplier of infinity becomes 1 and a negative one 0. A negative or NaN cost becomes
        // -1, while a cost of 0 stays 0.
        assertEquals(1.0, MoveConfigFormat.sanitizeMultiplier(Double.POSITIVE_INFINITY));
        assertEquals(0.0, MoveConfigFormat.sanitizeMultiplier(-0.5));
        assertEquals(-1.0, MoveConfigFormat.sanitizeCost(-0.5));
        assertEquals(0.0, MoveConfigFormat.sanitizeCost(0.0));
        assertEquals(-1.0, MoveConfigFormat.sanitizeCost(Double.NaN));
    }
}
