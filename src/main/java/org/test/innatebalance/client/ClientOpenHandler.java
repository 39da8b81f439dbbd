/*
 * Hands the technique list, recent moves and global cursed energy multiplier from an open-config
 * packet to a new InnateBalanceScreen, passed to m_91152_ on what Minecraft.m_91087_() returns.
 */
package org.test.innatebalance.client;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.test.innatebalance.network.OpenConfigS2CPacket;

public final class ClientOpenHandler {
    private ClientOpenHandler() {}

    public static void open(List<OpenConfigS2CPacket.TechniqueData> techniques,
                             List<OpenConfigS2CPacket.RecentMoveData> recentMoves,
                             double globalCursedEnergyMultiplier) {
        Minecraft.m_91087_().m_91152_(
                new InnateBalanceScreen(techniques, recentMoves, globalCursedEnergyMultiplier));
    }
}
