package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConfigFileTest {
    private static final String LEGACY = """
            {
              "star_rage": {"damageMultiplier": -2, "cursedEnergyMultiplier": NaN,
                "moves": {"70": {"name": "Old Orb", "multiplier": 3, "cursedEnergyCost": NaN, "cooldownSeconds": -5},
                  "71": {"name": "My Meteor", "userRenamed": true}}},
              "Gone Technique": {"moves": {"1": {"name": "Gone"}}},
              "Frost Calm": {"runtimeProvider": "frostcalm.procedures.Ability1Procedure",
                "moves": {"119": {"name": "Glacier Bloom", "multiplier": 2}}},
              "Cursed Speech": {"runtimeProvider": "missing.addon.Provider", "moves": {"130": {"name": "Lost Move"}}}
            }
            """;

    @Test
    void aLegacyFileIsRepairedFoldedPrunedAndRestoredAgainstTheScan() throws Exception {
        TestGame.start("config", LEGACY).command("innatebalance");
        JsonObject techniques = TestGame.config().getAsJsonObject("techniques");
        assertEquals(1.0, TestGame.config().get("globalCursedEnergyMultiplier").getAsDouble());
        assertFalse(techniques.has("star_rage"));
        assertFalse(techniques.has("Gone Technique"));

        JsonObject starRage = techniques.getAsJsonObject("Star Rage");
        assertEquals(0.0, starRage.get("damageMultiplier").getAsDouble());
        assertEquals(1.0, starRage.get("cursedEnergyMultiplier").getAsDouble());
        JsonObject orb = TestGame.move("Star Rage", 70);
        assertEquals(3.0, orb.get("multiplier").getAsDouble());
        assertEquals("Gravity Orb", orb.get("name").getAsString());
        assertEquals("My Meteor", TestGame.move("Star Rage", 71).get("name").getAsString());
        assertEquals(-1.0, orb.get("cursedEnergyCost").getAsDouble());
        assertEquals(-1.0, orb.get("cooldownSeconds").getAsDouble());
        assertTrue(starRage.getAsJsonObject("moves").has("74"));

        JsonObject frost = techniques.getAsJsonObject("Frost Calm");
        assertEquals("frostcalm.procedures.Ability1Procedure", frost.get("runtimeProvider").getAsString());
        assertTrue(frost.get("isAddon").getAsBoolean());
        assertEquals(2.0, TestGame.move("Frost Calm", 119).get("multiplier").getAsDouble());
        assertFalse(techniques.getAsJsonObject("Cursed Speech").getAsJsonObject("moves").has("130"));
    }
}
