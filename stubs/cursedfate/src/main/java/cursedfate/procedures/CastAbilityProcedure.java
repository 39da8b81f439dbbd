/*
 * Stand-in for Cursed Fate's cast of a bound move: the move bound to the slot is cast unless its
 * cooldown is still running (the world's NoCooldown lifts that). The cast holds the slot, names
 * the move in AbilityToCast, takes the move's cursed energy, starts its cooldown, syncs, and runs
 * the move: Event Horizon pulls through VFXOperaPullProcedure, Star Familiar summons a familiar,
 * and the other hurting moves hit the nearest mob within 8 blocks.
 */
package cursedfate.procedures;

import cursedfate.CursedfateMod;
import cursedfate.entity.StarFamiliarEntity;
import cursedfate.network.CursedfateModVariables;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class CastAbilityProcedure {
    private static final double REACH = 8;
    private static final int SLOTS = 22;

    private CastAbilityProcedure() {
    }

    public static void execute(LevelAccessor world, Entity entity, double slot) {
        if (entity == null) {
            return;
        }
        CursedfateModVariables.PlayerVariables vars =
                entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return;
        }
        int index = (int) slot;
        if (index < 1 || index > SLOTS) {
            return;
        }
        int id = (int) vars.number("AbilityNum", index);
        boolean noCooldown = CursedfateModVariables.MapVariables.get(world).NoCooldown;
        if (id == 0 || (vars.number("abilitycooldown", index) > 0 && !noCooldown)) {
            return;
        }
        double energyBefore = vars.CursedEnegry;
        vars.AbilityNumHeld = index;
        vars.AbilityToCast = id;
        vars.CursedEnegry = Math.max(0, vars.CursedEnegry - MoveStats.cost(id));
        if (!noCooldown) {
            vars.setNumber("abilitycooldown", index, MoveStats.cooldown(id));
        }
        vars.syncPlayerVariables(entity);
        CursedfateMod.castStarted(entity);
        String who = entity instanceof Player player ? player.getName() : String.valueOf(entity);
        System.out.println("[cursedfate] " + who + " cast " + MoveStats.name(id) + " (" + id + "): energy "
                + number(energyBefore) + " -> " + number(vars.CursedEnegry) + ", cooldown "
                + number(vars.number("abilitycooldown", index)) + " s");

        double x = entity.m_20185_(), y = entity.m_20186_(), z = entity.m_20189_();
        if (id == 74) {
            VFXOperaPullProcedure.execute(world, x, y, z, entity);
        } else if (id == 72) {
            if (world instanceof Level level) {
                StarFamiliarEntity familiar = new StarFamiliarEntity(level, entity.m_20148_());
                familiar.m_6034_(x + 1, y, z);
                level.m_7967_(familiar);
            }
        } else if (MoveStats.damaging(id)) {
            Targets.nearest(entity, REACH).ifPresent(target -> target.m_6469_(
                    DamageSource.of(new ResourceLocation("cursedfate", "ability_damage"), "ability_damage", entity, entity),
                    MoveStats.damage(id)));
        }
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }
}
