/*
 * Checks how the held slot and a slot's move id become a Binding of technique, id and slot, and
 * when two cooldown samples mean a newly assigned cooldown. The resolving forms ask a function for
 * the technique name and give nothing when it returns "".
 */
package org.test.innatebalance.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.function.BiPredicate;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import org.junit.jupiter.api.Test;
import org.test.innatebalance.compat.CooldownBindings.Binding;
import org.test.innatebalance.compat.CooldownBindings.Sample;

class CooldownBindingsTest {
    @Test
    void bindingsNeedAWholeHeldSlotAndAnIdInRangeAndANewCooldownNeedsARiseOfTheSameBinding() {
        // Accepts every technique and id, so only the checks on the player variables decide.
        BiPredicate<String, Integer> any = (technique, id) -> true;
        PlayerVariables vars = new PlayerVariables();
        vars.Technique = "Star Rage";
        vars.AbilityNum2 = 70;
        vars.AbilityNumHeld = 2;
        assertEquals(Optional.of(new Binding("Star Rage", 70, 2)), CooldownBindings.held(vars, any));
        // A held slot that is fractional, NaN or infinite gives no binding, and the resolving form
        // gives none either.
        for (double held : new double[] {2.5, Double.NaN, Double.POSITIVE_INFINITY}) {
            vars.AbilityNumHeld = held;
            assertEquals(Optional.empty(), CooldownBindings.held(vars, any), "held " + held);
            assertEquals(Optional.empty(), CooldownBindings.resolvedHeld(vars, (technique, id) -> technique), "held " + held);
        }
        // Ids of 0, -70, 70.5, 65536 and NaN all give no binding.
        for (double id : new double[] {0, -70, 70.5, 65536, Double.NaN}) {
            vars.AbilityNum2 = id;
            assertEquals(Optional.empty(), CooldownBindings.slot(vars, 2, any), "id " + id);
        }
        vars.AbilityNum2 = 65535;
        // The resolver's name replaces the player's technique, so Star Rage's slot is bound as
        // Melee at id 65535.
        assertEquals(Optional.of(new Binding("Melee", 65535, 2)), CooldownBindings.resolvedSlot(vars, 2, (technique, id) -> "Melee"));
        assertEquals(Optional.empty(), CooldownBindings.resolvedSlot(vars, 2, (technique, id) -> ""));

        Binding orb = new Binding("Star Rage", 70, 1);
        // A new assignment needs the same binding in both samples and a rise in the cooldown, here
        // from 0.5 to 3. A missing earlier sample, another id, a fall, an equal value or NaN all
        // give false.
        assertTrue(CooldownBindings.isNewAssignment(new Sample(orb, 0.5), new Sample(orb, 3)));
        assertFalse(CooldownBindings.isNewAssignment(null, new Sample(orb, 3)));
        assertFalse(CooldownBindings.isNewAssignment(new Sample(new Binding("Star Rage", 71, 1), 0), new Sample(orb, 3)));
        assertFalse(CooldownBindings.isNewAssignment(new Sample(orb, 3), new Sample(orb, 2.95)));
        assertFalse(CooldownBindings.isNewAssignment(new Sample(orb, 3), new Sample(orb, 3)));
        assertFalse(CooldownBindings.isNewAssignment(new Sample(orb, 0), new Sample(orb, Double.NaN)));
    }
}
