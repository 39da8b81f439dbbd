/*
 * Stand-in for the numbers inside Cursed Fate's move procedures: each move's name, whether it
 * hurts, its cursed energy cost (20 + 5 * (id % 7)), its cooldown in seconds (3 + id % 5) and the
 * damage of its hit (4 + id % 5).
 */
package cursedfate.procedures;

import java.util.Map;
import java.util.Set;

final class MoveStats {
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(8, "Heavy Punch"), Map.entry(9, "Rush Combo"),
            Map.entry(14, "Cursed Blast"), Map.entry(15, "Reinforcement"),
            Map.entry(20, "Blade Slash"), Map.entry(21, "Spear Thrust"),
            Map.entry(60, "Halt"), Map.entry(61, "Blast Away"), Map.entry(62, "Crush"),
            Map.entry(70, "Gravity Orb"), Map.entry(71, "Comet Lance"), Map.entry(72, "Star Familiar"),
            Map.entry(73, "Nebula Veil"), Map.entry(74, "Event Horizon"));
    private static final Set<Integer> HARMLESS = Set.of(15, 60, 73);

    private MoveStats() {
    }

    static String name(int id) {
        return NAMES.getOrDefault(id, "move");
    }

    static boolean damaging(int id) {
        return NAMES.containsKey(id) && !HARMLESS.contains(id);
    }

    static double cost(int id) {
        return 20 + 5 * (id % 7);
    }

    static double cooldown(int id) {
        return 3 + id % 5;
    }

    static float damage(int id) {
        return 4 + id % 5;
    }
}
