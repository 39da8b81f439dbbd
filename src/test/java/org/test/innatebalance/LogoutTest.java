package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.AbilityTracker;

class LogoutTest {
    @Test
    void loggingOutDropsThePlayersRecentMovesAndSavesPendingChanges() throws Exception {
        Main.Game game = TestGame.start("logout", null);
        UUID player = game.player().m_20148_();
        game.command("cursedfate settechnique Star Rage");
        game.tick(1);
        game.command("cursedfate cast 1");
        game.tick(4); // Gravity Orb is noticed and its cost of 20 learned
        assertFalse(AbilityTracker.getRecentMoves(player, 30).isEmpty());
        MoveConfigStore.updateTechniqueDamageMultiplier("Star Rage", 1.25);

        game.level().logOut(game.player());
        assertTrue(AbilityTracker.getRecentMoves(player, 30).isEmpty());
        assertEquals(20.0, TestGame.move("Star Rage", 70).get("cursedEnergyCost").getAsDouble());
        assertEquals(1.25, TestGame.config().getAsJsonObject("techniques").getAsJsonObject("Star Rage")
                .get("damageMultiplier").getAsDouble());
    }
}
