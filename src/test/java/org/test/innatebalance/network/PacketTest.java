/*
 * Checks the two config packets and the variation map they carry by encoding them into a
 * FriendlyByteBuf and decoding them back. The open packet holds techniques with their moves, the
 * recent moves and a global. The update packet holds one technique's edited entries plus
 * per-technique damage and energy values. Decoding refuses counts, strings and maps beyond their
 * limits.
 */
package org.test.innatebalance.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PacketTest {
    @Test
    void theOpenPacketRoundTripsAndReplacesNonFiniteNumbers() {
        // Positional record; the last argument is the variation map, here chant at 1.2.
        OpenConfigS2CPacket.MoveData move = new OpenConfigS2CPacket.MoveData(74, "Event Horizon", 2.0, 1.2, 1.0, 1.5,
                true, false, true, true, false, 40.0, 5.0, 3.0, Map.of("chant", 1.2));
        // The NaN technique value and the infinite global are the numbers the round trip replaces.
        OpenConfigS2CPacket sent = new OpenConfigS2CPacket(
                List.of(new OpenConfigS2CPacket.TechniqueData("Star Rage", false, Double.NaN, 0.5, List.of(move))),
                List.of(new OpenConfigS2CPacket.RecentMoveData("Star Rage", 74, "Event Horizon")), Double.POSITIVE_INFINITY);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        OpenConfigS2CPacket.encode(sent, buf);
        OpenConfigS2CPacket received = OpenConfigS2CPacket.decode(buf);
        // Both non-finite numbers come back as 1.0; the finite fields, the move and the recent
        // moves come back equal.
        assertEquals(List.of(new OpenConfigS2CPacket.TechniqueData("Star Rage", false, 1.0, 0.5, List.of(move))),
                received.techniques());
        assertEquals(sent.recentMoves(), received.recentMoves());
        assertEquals(1.0, received.globalCursedEnergyMultiplier());
        // Nothing is left unread, so decode consumes exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void theUpdatePacketRoundTripsWithItsNaNAndCooldownRules() {
        // The entry carries NaN in its second-to-last number, and the global is negative infinity.
        UpdateMultiplierC2SPacket sent = new UpdateMultiplierC2SPacket("Star Rage",
                List.of(new UpdateMultiplierC2SPacket.Entry(70, "Gravity Orb", 2, 1, 1, 1, 30, Double.NaN, Map.of("flow", 1.5))),
                List.of(new UpdateMultiplierC2SPacket.TechniqueDamageEntry("Star Rage", 1.25)),
                List.of(new UpdateMultiplierC2SPacket.TechniqueEnergyEntry("Star Rage", 0.5)), Double.NEGATIVE_INFINITY);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        UpdateMultiplierC2SPacket.encode(sent, buf);
        UpdateMultiplierC2SPacket received = UpdateMultiplierC2SPacket.decode(buf);
        // The entry's NaN comes back as -1.0, the value costs use, while the negative-infinite
        // global arrives as NaN.
        assertEquals(List.of(new UpdateMultiplierC2SPacket.Entry(70, "Gravity Orb", 2, 1, 1, 1, 30, -1.0, Map.of("flow", 1.5))),
                received.entries());
        assertEquals(sent.techniqueDamageEntries(), received.techniqueDamageEntries());
        assertEquals(sent.techniqueEnergyEntries(), received.techniqueEnergyEntries());
        assertTrue(Double.isNaN(received.globalCursedEnergyMultiplier()));
    }

    @Test
    void countsStringsAndVariationsOutOfBoundsAreRefused() {
        // A technique count of 257 makes the open packet's decode throw.
        FriendlyByteBuf tooMany = new FriendlyByteBuf().m_130130_(257);
        assertThrows(IllegalArgumentException.class, () -> OpenConfigS2CPacket.decode(tooMany));
        // A technique name followed by an entry count of 513 makes the update packet's decode
        // throw.
        FriendlyByteBuf entries = new FriendlyByteBuf().m_130070_("Star Rage").m_130130_(513);
        assertThrows(IllegalArgumentException.class, () -> UpdateMultiplierC2SPacket.decode(entries));
        // A 97-character technique name is refused as the first string of the update packet.
        FriendlyByteBuf longName = new FriendlyByteBuf().m_130070_("x".repeat(97));
        assertThrows(IllegalArgumentException.class, () -> UpdateMultiplierC2SPacket.decode(longName));

        // Sixty-five variations are too many; write throws before putting any byte in the buffer,
        // so its writer index stays 0.
        Map<String, Double> sixtyFive = new LinkedHashMap<>();
        for (int i = 0; i < 65; i++) sixtyFive.put("v" + i, 1.0);
        FriendlyByteBuf untouched = new FriendlyByteBuf();
        assertThrows(IllegalArgumentException.class, () -> VariationPayload.write(untouched, sixtyFive));
        assertEquals(0, untouched.writerIndex());

        // One variation whose factor is negative is refused on reading.
        FriendlyByteBuf negative = new FriendlyByteBuf().m_130130_(1).m_130072_("chant", 96);
        negative.writeDouble(-0.5);
        assertThrows(IllegalArgumentException.class, () -> VariationPayload.read(negative));
        // The same key twice in one map is refused rather than letting the second value win.
        FriendlyByteBuf repeated = new FriendlyByteBuf().m_130130_(2).m_130072_("chant", 96);
        repeated.writeDouble(1.0);
        repeated.m_130072_("chant", 96).writeDouble(2.0);
        assertThrows(IllegalArgumentException.class, () -> VariationPayload.read(repeated));
    }
}
