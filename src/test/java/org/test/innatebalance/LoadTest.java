package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;

class LoadTest {
    @Test
    void commonSetupRegistersTheOpenPacketAsZeroAndTheUpdatePacketAsOne() throws Exception {
        TestGame.start("load", null);
        // The game ran the mod's common setup; nothing in the test called NetworkHandler.init.
        assertEquals(0, NetworkHandler.getChannel()
                .encode(new OpenConfigS2CPacket(List.of(), List.of(), 1.0)).readUnsignedByte());
        assertEquals(1, NetworkHandler.getChannel()
                .encode(new UpdateMultiplierC2SPacket("", List.of(), List.of(), List.of(), 1.0)).readUnsignedByte());
    }
}
