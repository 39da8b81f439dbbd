/*
 * Checks the text handling of move variants. Keys are built from free-form condition text, found
 * in move descriptions and paired up. select then chooses one against the active conditions, and
 * multiplier gives the factor for the chosen key.
 */
package org.test.innatebalance.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MoveVariantsTest {
    @Test
    void keysAreCanonicalWhateverTheSpellingOrOrder() {
        // Synonyms fold to one word: max output to maximum, Shift to crouch, Sprinting to sprint.
        // The parts are sorted and joined by "+", and text with no condition gives "".
        assertEquals("chant+maximum", MoveVariants.key("Maximum Output + Chant"));
        assertEquals("chant+maximum", MoveVariants.key("chant and max output"));
        assertEquals("flow+sprint", MoveVariants.key("Sprinting & Flow"));
        assertEquals("crouch", MoveVariants.key("Shift"));
        assertEquals("", MoveVariants.key("Damage"));
        assertEquals("Maximum + Chant", MoveVariants.label("chant+maximum"));
        // Each section sign is removed with its code character, and the text under the k code is
        // dropped up to the r code. The two spaces between the words are what remains.
        assertEquals("Fire  Ball", MoveVariants.clean("\u00a7aFire \u00a7kxx\u00a7r Ball"));
    }

    @Test
    void discoveryReadsOnlyTheConditionAndSharesMaximumAcrossAlternatives() {
        Set<String> variants = new LinkedHashSet<>();
        // Only the text before the colon is read, so the flow in the second description adds
        // nothing; "with Max Output" joins maximum to both alternatives.
        MoveVariants.discover(variants, "Chant or Flow with Max Output: hits harder when you chant");
        MoveVariants.discover(variants, "Deals damage: flow of water");
        assertEquals(Set.of("chant+maximum", "flow+maximum"), variants);

        Set<String> combined = new LinkedHashSet<>(Set.of("maximum", "chant", "crouch"));
        // Only chant+maximum is added; no pair with crouch is formed.
        MoveVariants.combinations(combined);
        assertEquals(Set.of("maximum", "chant", "crouch", "chant+maximum"), combined);
    }

    @Test
    void selectionTakesTheMostSpecificFullyActiveKeyAndItsFactor() {
        Set<String> supported = Set.of("chant", "flow", "chant+flow", "maximum");
        // The largest supported key whose parts are all active wins; crouch is ignored because no
        // supported key uses it. With two single keys both active, chant is chosen over flow.
        assertEquals("chant+flow", MoveVariants.select(supported, Set.of("chant", "flow", "crouch")));
        assertEquals("chant", MoveVariants.select(Set.of("flow", "chant"), Set.of("chant", "flow")));
        assertEquals("", MoveVariants.select(supported, Set.of("crouch")));

        // With no stored factors, the key's defaults are multiplied, chant 1.2 times maximum 1.5
        // giving 1.8. A stored "base" (0.5) or a stored value for the key (3.0) is used instead.
        assertEquals(1.8, MoveVariants.multiplier(Map.of(), "chant+maximum", 1.2, 2.0, 1.5), 1e-9);
        assertEquals(0.5, MoveVariants.multiplier(Map.of("base", 0.5), "", 1.2, 2.0, 1.5));
        assertEquals(3.0, MoveVariants.multiplier(Map.of("chant", 3.0), "chant", 1.2, 2.0, 1.5));
    }
}
