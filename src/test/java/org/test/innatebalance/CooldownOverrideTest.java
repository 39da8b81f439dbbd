package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.CooldownTracker;

class CooldownOverrideTest {
    @Test
    void aNewCooldownOfTheHeldSlotIsReplacedAndReportedUnlessTheWorldHasNoCooldowns() throws Exception {
        Main.Game game = TestGame.start("cooldowns", null);
        PlayerVariables vars = (PlayerVariables) TestGame.vars(game);
        game.command("cursedfate settechnique Star Rage");
        MoveConfigStore.updateMoveCooldown("Star Rage", 70, 1.5);
        MoveConfigStore.updateMoveCooldown("Star Rage", 71, 2.0);
        MoveConfigStore.updateMoveCooldown("Star Rage", 73, 1.0);
        game.tick(1);

        game.command("cursedfate cast 1"); // Gravity Orb's cooldown is 3 s
        game.tick(1);
        assertEquals(1.45, vars.abilitycooldown1, 1e-9); // 1.5, then one tick counted down

        game.command("cursedfate cast 2"); // Comet Lance's cooldown is 4 s, and its setter calls the hook
        CooldownTracker.onNativeCooldown(game.level(), game.player(), vars.abilitycooldown2);
        assertEquals(2.0, vars.abilitycooldown2);

        CursedfateModVariables.MapVariables.get(game.level()).NoCooldown = true;
        vars.AbilityNumHeld = 4; // a cast of Nebula Veil whose setter ignores NoCooldown
        vars.AbilityToCast = 73;
        vars.abilitycooldown4 = 6;
        CooldownTracker.onNativeCooldown(game.level(), game.player(), 6);
        game.tick(1);
        assertEquals(5.95, vars.abilitycooldown4, 1e-9);
        CursedfateModVariables.MapVariables.get(game.level()).NoCooldown = false;
        vars.AbilityToCast = 0; // slot 4 is held, but its move is no longer being cast
        vars.abilitycooldown4 = 6;
        game.tick(1);
        assertEquals(5.95, vars.abilitycooldown4, 1e-9);

        assertEquals(3.0, TestGame.editorMove(game, "Star Rage", 70).detectedCooldownSeconds());
        assertEquals(4.0, TestGame.editorMove(game, "Star Rage", 71).detectedCooldownSeconds());
        assertEquals(-1.0, TestGame.editorMove(game, "Star Rage", 73).detectedCooldownSeconds());
    }
}
