/*
 * Stand-in for what the addon does when Frost Calm is set: the technique and the Innate menu are
 * chosen, Frost Lance (113) is bound to slot 1 and the other innate slots (2 to 16) are cleared;
 * slots 17 to 22 keep Cursed Fate's shared moves.
 */
package frostcalm.procedures;

import cursedfate.network.CursedfateModVariables;

import net.minecraft.world.entity.Entity;

public class FrostCalmSetupProcedure {
    private static final int INNATE_SLOTS = 16;

    private FrostCalmSetupProcedure() {
    }

    public static void execute(Entity entity) {
        CursedfateModVariables.PlayerVariables vars =
                entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return;
        }
        vars.Technique = "Frost Calm";
        vars.Menu = "Innate";
        vars.AbilityNum1 = 113;
        for (int slot = 2; slot <= INNATE_SLOTS; slot++) {
            Ability1Procedure.setField(vars, "AbilityNum", slot, 0.0);
        }
        vars.syncPlayerVariables(entity);
    }
}
