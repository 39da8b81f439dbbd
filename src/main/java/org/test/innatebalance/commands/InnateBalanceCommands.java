/*
 * Registers /innatebalance for players of permission level 2. Run by a player, it brings the move
 * store in line with the current scan, then sends that player the store's snapshot on the mod's
 * channel, which opens the editor on their client.
 */
package org.test.innatebalance.commands;

import com.mojang.brigadier.Command;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.network.PacketDistributor;

import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;

public final class InnateBalanceCommands {
    private InnateBalanceCommands() {}

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("innatebalance")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    MoveConfigStore.ensureUpToDate(player);
                    NetworkHandler.getChannel().send(PacketDistributor.PLAYER.with(() -> player),
                            OpenConfigS2CPacket.fromStore(player));
                    return Command.SINGLE_SUCCESS;
                }));
    }
}
