/*
 * Stand-in for what Cursed Fate does when a technique is set: the technique and the Innate menu
 * are chosen, the technique's innate moves are bound to slots 1, 2, ... in order with the other
 * innate slots (up to 16) cleared, and slots 17 to 22 hold the shared Melee, CE and Weapon moves.
 */
package cursedfate.procedures;

import java.util.List;
import java.util.Map;

import cursedfate.network.CursedfateModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TechniqueSetupProcedure {
    private static final Map<String, List<Integer>> INNATE_MOVES = Map.of(
            "Star Rage", List.of(70, 71, 72, 73, 74),
            "Cursed Speech", List.of(60, 61, 62));
    private static final int INNATE_SLOTS = 16;
    /** Heavy Punch, Rush Combo, Cursed Blast, Reinforcement, Blade Slash, Spear Thrust. */
    private static final List<Integer> SHARED_MOVES = List.of(8, 9, 14, 15, 20, 21);

    private TechniqueSetupProcedure() {
    }

    public static void execute(Entity entity, String technique) {
        CursedfateModVariables.PlayerVariables vars =
                entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return;
        }
        List<Integer> innate = INNATE_MOVES.getOrDefault(technique, List.of());
        vars.Technique = technique;
        vars.Menu = "Innate";
        for (int slot = 1; slot <= INNATE_SLOTS; slot++) {
            vars.setNumber("AbilityNum", slot, slot <= innate.size() ? innate.get(slot - 1) : 0);
        }
        for (int i = 0; i < SHARED_MOVES.size(); i++) {
            vars.setNumber("AbilityNum", INNATE_SLOTS + 1 + i, SHARED_MOVES.get(i));
        }
        vars.syncPlayerVariables(entity);
        String who = entity instanceof Player player ? player.getName() : String.valueOf(entity);
        System.out.println("[cursedfate] " + who + " now has the technique " + technique + ", moves " + innate);
    }
}
