/*
 * Checks two static helpers of the editor screen: parse, which turns a field's text into a number,
 * and stepValue, which moves a field's text by one step. The boolean marks a cost field, the only
 * kind that accepts -1 and the kind that refuses percentages.
 */
package org.test.innatebalance.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InnateBalanceScreenTest {
    @Test
    void parseTakesNumbersAndPercentagesAndMinusOneOnlyForCosts() {
        // Spaces around the text are dropped and a percentage is divided by 100, so " 150% " gives
        // 1.5.
        assertEquals(1.5, InnateBalanceScreen.parse(" 150% ", false));
        assertEquals(-1.0, InnateBalanceScreen.parse("-1", true));
        for (String bad : new String[] {"-1", "-0.5", "NaN", "Infinity", "abc", "-1%"}) {
            assertThrows(IllegalArgumentException.class, () -> InnateBalanceScreen.parse(bad, false), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> InnateBalanceScreen.parse("50%", true));
        assertThrows(IllegalArgumentException.class, () -> InnateBalanceScreen.parse(null, true));
    }

    @Test
    void stepValueRoundsStepsAndClamps() {
        // 0.57 moved up one step reads 0.7, so the result lands on a tenth; stepping down from 0.1
        // or 0 stops at 0.
        assertEquals("0.7", InnateBalanceScreen.stepValue("0.57", false, 1));
        assertEquals("0", InnateBalanceScreen.stepValue("0.1", false, -1));
        assertEquals("0", InnateBalanceScreen.stepValue("0", false, -1));
        assertEquals("1.1", InnateBalanceScreen.stepValue("1", false, 1));
        // For a cost, -1 steps up to 0 and stays at -1 stepping down; a direction of 2 or
        // unparsable text throws.
        assertEquals("0", InnateBalanceScreen.stepValue("-1", true, 1));
        assertEquals("-1", InnateBalanceScreen.stepValue("-1", true, -1));
        assertThrows(IllegalArgumentException.class, () -> InnateBalanceScreen.stepValue("1", false, 2));
        assertThrows(IllegalArgumentException.class, () -> InnateBalanceScreen.stepValue("x", false, 1));
    }
}
