/*
 * Maps a damage-type string to its originating move. Only the normal-damage type named below can
 * match, and only while the call stack passes through the listed procedure's execute method; the
 * fixed Star Rage, 74 origin is then returned.
 */
package org.test.innatebalance.compat;

import java.util.Optional;

public final class EventHorizonDamageBridge {
    private static final StackWalker CALLER = StackWalker.getInstance();
    private static final MoveOrigin EVENT_HORIZON = new MoveOrigin("Star Rage", 74);

    private EventHorizonDamageBridge() {}

    public static Optional<MoveOrigin> resolve(String damageType) {
        if (!"cursedfate:normal_damage".equals(damageType)) return Optional.empty();
        // The walk covers the whole current thread stack, so nesting depth does not matter.
        boolean starHit = CALLER.walk(frames -> frames.anyMatch(frame ->
                frame.getClassName().equals("cursedfate.procedures.VFXOperaPullProcedure")
                        && frame.getMethodName().equals("execute")));
        return starHit ? Optional.of(EVENT_HORIZON) : Optional.empty();
    }

    public record MoveOrigin(String technique, int abilityId) {}
}
