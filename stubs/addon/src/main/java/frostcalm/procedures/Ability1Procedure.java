/*
 * Stand-in for an addon's first ability procedure. It fills the player's Cursed Fate menu: slot 1
 * from its "cursedfate Addon SetAbility" line (Frost Lance, 113, support 3) and slot 2 with Glacier
 * Bloom (119, support 1), which no line names. Then it casts Glacier Bloom from slot 2 (30 cursed
 * energy, 6 s cooldown unless the world has NoCooldown), syncs, and hits the nearest mob within 8
 * blocks for 5 frostcalm:frost damage, all within this call.
 */
package frostcalm.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.Targets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class Ability1Procedure {
    private static final String MENU_LINE = "/cursedfate Addon SetAbility1 @s 3 Frost Lance";
    private static final double REACH = 8;

    private Ability1Procedure() {
    }

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) {
            return;
        }
        CursedfateModVariables.PlayerVariables vars =
                entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return;
        }
        applyMenuLine(vars, MENU_LINE);
        vars.AbilityMenuDescribsion2 = "Glacier Bloom";
        vars.MenuAbilitySlotId2 = 119;
        vars.GuiAbilityFlowChant2 = 1;

        vars.AbilityNum2 = 119;
        vars.AbilityNumHeld = 2;
        vars.AbilityToCast = 119;
        vars.CursedEnegry = Math.max(0, vars.CursedEnegry - 30);
        if (!CursedfateModVariables.MapVariables.get(world).NoCooldown) {
            vars.abilitycooldown2 = 6;
        }
        vars.syncPlayerVariables(entity);

        Targets.nearest(entity, REACH).ifPresent(target -> target.m_6469_(
                DamageSource.of(new ResourceLocation("frostcalm", "frost"), "frost", entity, entity), 5));
    }

    /** Does what "/cursedfate Addon SetAbility<digit> @s <support> <name>" does to the menu. */
    private static void applyMenuLine(CursedfateModVariables.PlayerVariables vars, String line) {
        String[] words = line.split(" ", 6);
        String action = words[2];
        int slot = action.charAt(action.length() - 1) - '0';
        setField(vars, "AbilityMenuDescribsion", slot, words[5]);
        setField(vars, "MenuAbilitySlotId", slot, 112.0 + slot);
        setField(vars, "GuiAbilityFlowChant", slot, Double.parseDouble(words[4]));
    }

    /** Sets the player variable named prefix + slot, such as AbilityNum3. */
    static void setField(CursedfateModVariables.PlayerVariables vars, String prefix, int slot, Object value) {
        try {
            vars.getClass().getField(prefix + slot).set(vars, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("No player variable " + prefix + slot, exception);
        }
    }
}
