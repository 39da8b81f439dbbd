package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class AddonMenuTest {
    @Test
    void aMenuEntryAnAddonSetsBecomesARuntimeMoveCreditedToTheAddon() throws Exception {
        Main.Game game = TestGame.start("addon", null);
        game.command("cursedfate settechnique Frost Calm");
        game.tick(1);
        TestGame.mob(game);
        game.command("frostcalm ability1"); // sets menu slot 2 to Glacier Bloom (119), casts it and hits the mob

        assertEquals("Glacier Bloom", TestGame.editorMove(game, "Frost Calm", 119).name());
        Thread.sleep(800); // past the save debounce, so the next tick writes the store
        game.tick(1);
        JsonObject frost = TestGame.config().getAsJsonObject("techniques").getAsJsonObject("Frost Calm");
        assertEquals("frostcalm.procedures.Ability1Procedure", frost.get("runtimeProvider").getAsString());
        assertTrue(frost.get("isAddon").getAsBoolean());
        assertEquals("Glacier Bloom", TestGame.move("Frost Calm", 119).get("name").getAsString());
    }
}
