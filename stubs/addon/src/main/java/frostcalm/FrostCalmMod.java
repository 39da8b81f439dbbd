/*
 * Stand-in for a Cursed Fate addon's mod class: registers the addon's commands, which add the
 * technique Frost Calm to cursedfate settechnique and cast its first ability.
 */
package frostcalm;

import frostcalm.command.FrostCalmAbilityCommand;
import frostcalm.command.FrostCalmSetTechniqueCommand;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("frostcalm")
public class FrostCalmMod {
    public FrostCalmMod() {
        MinecraftForge.EVENT_BUS.addListener(FrostCalmMod::registerCommands);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        FrostCalmSetTechniqueCommand.register(event.getDispatcher());
        FrostCalmAbilityCommand.register(event.getDispatcher());
    }
}
