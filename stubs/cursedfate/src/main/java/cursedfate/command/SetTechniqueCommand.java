/*
 * Stand-in for Cursed Fate's settechnique command: "cursedfate settechnique <Technique>", one
 * literal per innate technique. Its only string constants are the command words and the technique
 * names, each name passed straight to Commands.literal; TechniqueSetupProcedure does the binding.
 */
package cursedfate.command;

import com.mojang.brigadier.CommandDispatcher;

import cursedfate.procedures.TechniqueSetupProcedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class SetTechniqueCommand {
    private SetTechniqueCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("cursedfate")
                .then(Commands.m_82127_("settechnique")
                        .then(Commands.m_82127_("Star Rage").executes(context -> {
                            TechniqueSetupProcedure.execute(context.getSource().m_81375_(), "Star Rage");
                            return 1;
                        }))
                        .then(Commands.m_82127_("Cursed Speech").executes(context -> {
                            TechniqueSetupProcedure.execute(context.getSource().m_81375_(), "Cursed Speech");
                            return 1;
                        }))));
    }
}
