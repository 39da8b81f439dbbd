/*
 * Stand-in for the key press that casts a bound move: "cursedfate cast <slot>" with slots 1 to 22
 * runs CastAbilityProcedure for the player.
 */
package cursedfate.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import cursedfate.procedures.CastAbilityProcedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public class CastCommand {
    private static final int SLOTS = 22;

    private CastCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> cast = Commands.m_82127_("cast");
        for (int slot = 1; slot <= SLOTS; slot++) {
            int chosen = slot;
            cast.then(Commands.m_82127_(String.valueOf(slot)).executes(context -> {
                ServerPlayer player = context.getSource().m_81375_();
                CastAbilityProcedure.execute(player.m_9236_(), player, chosen);
                return 1;
            }));
        }
        dispatcher.register(Commands.m_82127_("cursedfate").then(cast));
    }
}
