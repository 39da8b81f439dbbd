/*
 * Stand-in for Cursed Fate's AbilityReturnDescrisionProcedure: the text lines of the move bound in
 * AbilityToBind, line 1 "Name: text" and then its damage and its Chant, Flow or Maximum Output
 * lines. Melee, CE and Weapon moves are read by Menu whatever the technique, innate moves by
 * Technique. Written as MCreator writes procedures (nested ifs on the variables and
 * String.equals, no string building), because the mod runs this bytecode through an interpreter.
 */
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;

import net.minecraft.world.entity.Entity;

public class AbilityReturnDescrisionProcedure {
    public static String execute(Entity entity, double line) {
        if (entity == null)
            return "";
        if (((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).Menu).equals("Melee")) {
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 8) {
                if (line == 1) {
                    return "Heavy Punch: a heavy punch";
                }
                if (line == 2) {
                    return "Damage: 6 punch damage";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 9) {
                if (line == 1) {
                    return "Rush Combo: a rush of quick blows";
                }
                if (line == 2) {
                    return "Damage: 5 strike damage for each blow";
                }
                if (line == 3) {
                    return "Flow: two more blows in the rush";
                }
            }
        }
        if (((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).Menu).equals("CE")) {
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 14) {
                if (line == 1) {
                    return "Cursed Blast: a burst of cursed energy from the palm";
                }
                if (line == 2) {
                    return "Damage: 7 blast damage";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 15) {
                if (line == 1) {
                    return "Reinforcement: cursed energy flows through the body";
                }
                if (line == 2) {
                    return "Effect: raises defense for 10 seconds";
                }
            }
        }
        if (((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).Menu).equals("Weapon")) {
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 20) {
                if (line == 1) {
                    return "Blade Slash: a wide swing of the held blade";
                }
                if (line == 2) {
                    return "Damage: 7 slash damage";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 21) {
                if (line == 1) {
                    return "Spear Thrust: a long thrust of the held spear";
                }
                if (line == 2) {
                    return "Damage: 8 piercing damage";
                }
                if (line == 3) {
                    return "Chant or Flow: the thrust reaches two blocks further";
                }
            }
        }
        if (((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).Technique).equals("Star Rage")) {
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 70) {
                if (line == 1) {
                    return "Gravity Orb: hurls a sphere of crushing gravity";
                }
                if (line == 2) {
                    return "Damage: 8 blast damage to the target";
                }
                if (line == 3) {
                    return "Chant: the orb grows larger";
                }
                if (line == 4) {
                    return "Flow: the orb travels faster";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 71) {
                if (line == 1) {
                    return "Comet Lance: a lance of starlight falls from the sky";
                }
                if (line == 2) {
                    return "Damage: 9 piercing strike";
                }
                if (line == 3) {
                    return "Maximum Output: the lance splits in three";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 72) {
                if (line == 1) {
                    return "Star Familiar: summons a familiar that fights beside you";
                }
                if (line == 2) {
                    return "Damage: the familiar strikes the nearest foe every second";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 73) {
                if (line == 1) {
                    return "Nebula Veil: wraps the user in a veil of starlight";
                }
                if (line == 2) {
                    return "Effect: foes lose sight of the user for 5 seconds";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 74) {
                if (line == 1) {
                    return "Event Horizon: pulls every foe toward a collapsing star";
                }
                if (line == 2) {
                    return "Damage: 6 crushing damage to all foes nearby";
                }
                if (line == 3) {
                    return "Chant: the pull reaches further";
                }
            }
        }
        if (((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).Technique).equals("Cursed Speech")) {
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 60) {
                if (line == 1) {
                    return "Halt: a spoken order that stops foes";
                }
                if (line == 2) {
                    return "Effect: foes freeze in place for 3 seconds";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 61) {
                if (line == 1) {
                    return "Blast Away: a spoken order that hurls foes back";
                }
                if (line == 2) {
                    return "Damage: 7 blast damage";
                }
                if (line == 3) {
                    return "Chant: the order carries further";
                }
            }
            if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).AbilityToBind == 62) {
                if (line == 1) {
                    return "Crush: a spoken order that crushes the target";
                }
                if (line == 2) {
                    return "Damage: 10 crushing damage";
                }
                if ((entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CursedfateModVariables.PlayerVariables())).HRNum == 2) {
                    if (line == 3) {
                        return "Flow: the order lands at once";
                    }
                }
            }
        }
        return "";
    }
}
