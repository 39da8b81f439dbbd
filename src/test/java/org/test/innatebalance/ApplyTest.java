package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;

class ApplyTest {
    private static UpdateMultiplierC2SPacket update(double scale) {
        return new UpdateMultiplierC2SPacket("Star Rage",
                List.of(new UpdateMultiplierC2SPacket.Entry(70, "Gravity Orb", 2.0 * scale, 1, 1, 1, 30.0 * scale, 4.0 * scale,
                                Map.of("chant", 1.5 * scale, "crouch", 9.0)),
                        new UpdateMultiplierC2SPacket.Entry(8, "Heavy Punch", 5.0, 1, 1, 1, 5.0, 5.0, Map.of())),
                List.of(new UpdateMultiplierC2SPacket.TechniqueDamageEntry("Star Rage", 1.25 * scale),
                        new UpdateMultiplierC2SPacket.TechniqueDamageEntry("Nobody's Technique", 3.0)),
                List.of(new UpdateMultiplierC2SPacket.TechniqueEnergyEntry(" Star Rage ", 0.5 * scale)),
                0.75 * scale);
    }

    @Test
    void anOperatorsUpdateIsStoredAndSavedWhileOneWithoutPermissionChangesNothing() throws Exception {
        Main.Game game = TestGame.start("apply", null);
        game.command("innatebalance");
        NetworkHandler.getChannel().sendToServer(update(1.0));

        JsonObject root = TestGame.config();
        JsonObject technique = root.getAsJsonObject("techniques").getAsJsonObject("Star Rage");
        JsonObject move = TestGame.move("Star Rage", 70);
        assertEquals(2.0, move.get("multiplier").getAsDouble());
        assertEquals(1.5, move.getAsJsonObject("variantMultipliers").get("chant").getAsDouble());
        // Only variants the move supports are kept, and only moves the technique owns are written.
        assertFalse(move.getAsJsonObject("variantMultipliers").has("crouch"));
        assertFalse(technique.getAsJsonObject("moves").has("8"));
        assertEquals(30.0, move.get("cursedEnergyCost").getAsDouble());
        assertEquals(4.0, move.get("cooldownSeconds").getAsDouble());
        assertEquals(1.25, technique.get("damageMultiplier").getAsDouble());
        assertEquals(0.5, technique.get("cursedEnergyMultiplier").getAsDouble());
        assertFalse(root.getAsJsonObject("techniques").has("Nobody's Technique"));
        assertEquals(0.75, root.get("globalCursedEnergyMultiplier").getAsDouble());

        ServerPlayer guest = new ServerPlayer(game.level(), "Guest", 0);
        game.level().m_7967_(guest);
        NetworkRegistry.connect(guest);
        NetworkHandler.getChannel().sendToServer(update(2.0));
        assertEquals(root, TestGame.config());
    }
}
