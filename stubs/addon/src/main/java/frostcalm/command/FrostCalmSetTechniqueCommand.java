/*
 * Stand-in for an addon's settechnique command: adds "cursedfate settechnique Frost Calm" beside
 * Cursed Fate's own techniques. Its only string constants are the command words and the technique
 * name; FrostCalmSetupProcedure does the setting.
 */
package frostcalm.command;

import com.mojang.brigadier.CommandDispatcher;

import frostcalm.procedures.FrostCalmSetupProcedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class FrostCalmSetTechniqueCommand {
    private FrostCalmSetTechniqueCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("cursedfate")
                .then(Commands.m_82127_("settechnique")
                        .then(Commands.m_82127_("Frost Calm").executes(context -> {
                            FrostCalmSetupProcedure.execute(context.getSource().m_81375_());
                            return 1;
                        }))));
    }
}
