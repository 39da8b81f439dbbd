package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;

class CastTrackingTest {
    static Main.Game game;
    static PlayerVariables vars;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("casts", null);
        vars = (PlayerVariables) TestGame.vars(game);
        game.command("cursedfate settechnique Star Rage");
    }

    /** Sets the energy, lets a tick pass, casts the slot and returns the energy a tick after it settles. */
    private static double castFrom(double energy, double max, int slot) throws Exception {
        vars.CursedEnegry = energy;
        vars.CursedEnegryMax = max;
        game.tick(1);
        game.command("cursedfate cast " + slot);
        game.tick(4);
        return vars.CursedEnegry;
    }

    @Test
    void aCastIsListedAsRecentAndItsSpendBecomesCostTimesBothMultipliers() throws Exception {
        NetworkHandler.getChannel().sendToServer(new UpdateMultiplierC2SPacket("Star Rage", List.of(), List.of(),
                List.of(new UpdateMultiplierC2SPacket.TechniqueEnergyEntry("Star Rage", 2.0)), 1.5));
        vars.CursedEnegry = 1000;
        vars.CursedEnegryMax = 1000;
        game.tick(1);
        game.command("cursedfate cast 1"); // Gravity Orb spends 20
        game.tick(1);
        assertEquals(new OpenConfigS2CPacket.RecentMoveData("Star Rage", 70, "Gravity Orb"),
                OpenConfigS2CPacket.fromStore(game.player()).recentMoves().get(0));
        game.tick(2);
        assertEquals(980.0, vars.CursedEnegry);
        game.tick(1);
        assertEquals(20.0, MoveConfigStore.getMoveCursedEnergyCost("Star Rage", 70));
        assertEquals(1000 - 20 * 2 * 1.5, vars.CursedEnegry, 1e-9);
    }

    @Test
    void theCorrectionStaysWithinZeroAndTheMaximumAndIgnoresAHundredthOrLess() throws Exception {
        MoveConfigStore.updateGlobalCursedEnergyMultiplier(1.0);
        MoveConfigStore.updateTechniqueCursedEnergyMultiplier("Star Rage", 4.0);
        assertEquals(0.0, castFrom(40, 1000, 2)); // Comet Lance spends 25 of 40; 100 is wanted
        MoveConfigStore.updateTechniqueCursedEnergyMultiplier("Star Rage", 0.1);
        assertEquals(990.0, castFrom(1000, 990, 4)); // Nebula Veil spends 35; the refund stops at the maximum
        MoveConfigStore.updateTechniqueCursedEnergyMultiplier("Star Rage", 1.0002);
        assertEquals(960.0, castFrom(1000, 1000, 5)); // Event Horizon spends 40; 0.008 more is left alone
    }
}
