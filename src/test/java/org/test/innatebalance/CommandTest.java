package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.client.InnateBalanceScreen;

class CommandTest {
    static Main.Game game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("command", null);
    }

    @Test
    void anOperatorOpensTheEditorAndTheStoreHoldsTheScannedTechniques() throws Exception {
        Minecraft.m_91087_().m_91152_(null);
        assertEquals(1, game.command("/innatebalance"));
        assertInstanceOf(InnateBalanceScreen.class, Minecraft.m_91087_().screen);
        var techniques = TestGame.config().getAsJsonObject("techniques");
        for (String name : new String[] {"Star Rage", "Cursed Speech", "Frost Calm", "Melee", "CE", "Weapon"}) {
            assertTrue(techniques.has(name), name);
        }
        assertEquals("Event Horizon", TestGame.move("Star Rage", 74).get("name").getAsString());
    }

    @Test
    void aPlayerWithoutPermissionTwoIsRefused() {
        Minecraft.m_91087_().m_91152_(null);
        ServerPlayer guest = new ServerPlayer(game.level(), "Guest", 1);
        game.level().m_7967_(guest);
        assertThrows(CommandSyntaxException.class,
                () -> game.dispatcher().execute("innatebalance", new CommandSourceStack(guest)));
        assertNull(Minecraft.m_91087_().screen);
    }
}
