/*
 * Reads a slot's bound ability ID from Cursed Fate player variables and turns it into a Binding of
 * technique, ID and slot. The Binding is filtered by a predicate or renamed by a resolver.
 * Cooldown samples of the same binding are compared to tell when a fresh cooldown began.
 */
package org.test.innatebalance.compat;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

/** Maps ability slots and their cooldowns to the move IDs bound to them. */
public final class CooldownBindings {
    public static final int SLOT_COUNT = 22;

    private CooldownBindings() {}

    public record Binding(String technique, int abilityId, int slot) {}

    /** Binding of the currently held slot, if the predicate accepts its technique and ID. */
    public static Optional<Binding> held(Object vars, BiPredicate<String, Integer> owned) {
        double held = CursedFateBridge.getDoubleField(vars, "AbilityNumHeld");
        // AbilityNumHeld is a double; a fraction, NaN or infinity yields empty, e.g. 2.5 is
        // rejected rather than truncated to slot 2.
        if (!Double.isFinite(held) || held != (int) held) return Optional.empty();
        return slot(vars, (int) held, owned);
    }

    public static Optional<Binding> slot(Object vars, int slot, BiPredicate<String, Integer> owned) {
        if (slot < 1 || slot > SLOT_COUNT) return Optional.empty();
        String technique = CursedFateBridge.getStringField(vars, "Technique");
        double raw = CursedFateBridge.getDoubleField(vars, "AbilityNum" + slot);
        // IDs must be whole numbers in 1..65535; missing fields read 0.0 and so give empty.
        if (!Double.isFinite(raw) || raw != (int) raw || raw <= 0.0 || raw > 65535.0)
            return Optional.empty();
        int id = (int) raw;
        return owned.test(technique, id) ? Optional.of(new Binding(technique, id, slot))
                : Optional.empty();
    }

    public static String field(int slot) {
        return "abilitycooldown" + slot;
    }

    /**
     * Binding of the held slot whose technique is replaced by the resolver's result; empty when the
     * resolver returns an empty string.
     */
    public static Optional<Binding> resolvedHeld(Object vars, BiFunction<String, Integer, String> resolver) {
        double held = CursedFateBridge.getDoubleField(vars, "AbilityNumHeld");
        if (!Double.isFinite(held) || held != (int) held) return Optional.empty();
        return resolvedSlot(vars, (int) held, resolver);
    }

    public static Optional<Binding> resolvedSlot(Object vars, int slot,
                                                 BiFunction<String, Integer, String> resolver) {
        // Accepts every raw binding, then keeps the ID and slot but swaps the technique for the
        // resolver's identity.
        return slot(vars, slot, (technique, id) -> true).flatMap(raw -> {
            String identity = resolver.apply(raw.technique(), raw.abilityId());
            return identity.isEmpty() ? Optional.empty()
                    : Optional.of(new Binding(identity, raw.abilityId(), slot));
        });
    }

    /** True when the same binding's remaining cooldown rose above the previous sample's. */
    public static boolean isNewAssignment(Sample previous, Sample current) {
        return previous != null && previous.binding().equals(current.binding())
                && Double.isFinite(current.remaining()) && current.remaining() > 0.0
                && current.remaining() > Math.max(0.0, previous.remaining()) + 1.0e-6;
    }

    public record Sample(Binding binding, double remaining) {}
}
