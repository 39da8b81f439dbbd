/*
 * Stand-in for the addon's key press for its first ability: "frostcalm ability1" runs
 * Ability1Procedure for the player.
 */
package frostcalm.command;

import com.mojang.brigadier.CommandDispatcher;

import frostcalm.procedures.Ability1Procedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public class FrostCalmAbilityCommand {
    private FrostCalmAbilityCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("frostcalm")
                .then(Commands.m_82127_("ability1").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    Ability1Procedure.execute(player.m_9236_(), player);
                    return 1;
                })));
    }
}
