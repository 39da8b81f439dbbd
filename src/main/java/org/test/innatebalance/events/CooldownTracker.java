/*
 * Replaces the cooldowns that the ability system assigns with configured per-move overrides, and
 * reports the native values to MoveConfigStore. onNativeCooldown handles a cooldown as it is set
 * for the held slot. onPlayerTick scans the slots for newly assigned cooldowns that arrive some
 * other way. Both share SAMPLES, the last value seen per player and slot, which
 * CooldownBindings.isNewAssignment compares against. Config changes are saved after each pass and
 * forced on logout.
 */
package org.test.innatebalance.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.test.innatebalance.compat.AddonMenuDiscovery;
import org.test.innatebalance.compat.CooldownBindings;
import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.TechniqueScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class CooldownTracker {

    /**
     * Per-player map from slot number to the last binding and cooldown value recorded for that
     * slot.
     */
    private static final Map<UUID, Map<Integer, CooldownBindings.Sample>> SAMPLES = new ConcurrentHashMap<>();

    private CooldownTracker() {}

    public static void onNativeCooldown(LevelAccessor world, Entity entity, double nativeSeconds) {
        // Ignores non-player entities, non-finite or negative durations, and worlds where
        // CursedFateBridge reports no cooldowns.
        if (!(entity instanceof ServerPlayer player) || !Double.isFinite(nativeSeconds)
                || nativeSeconds < 0 || CursedFateBridge.hasNoCooldowns(world)) return;
        AddonMenuDiscovery.discoverCast(player);
        CursedFateBridge.getPlayerVariables(player).ifPresent(vars ->
                CooldownBindings.resolvedHeld(vars, TechniqueScanner::resolveOwner).ifPresent(binding -> {
            // Also registers the cast with AbilityTracker, because a cooldown being set for the
            // held slot follows a cast.
            AbilityTracker.observeNativeCast(player, vars, binding.technique(), binding.abilityId());
            // The native duration is reported before the override is read, so a move with no
            // override still has its cooldown recorded.
            MoveConfigStore.observeMoveCooldown(binding.technique(), binding.abilityId(), nativeSeconds);
            double override = MoveConfigStore.getMoveCooldown(binding.technique(), binding.abilityId());
            double applied = override >= 0 ? override : nativeSeconds;
            // A negative override means none is set; the field is rewritten and synced only when
            // its value actually differs from the override.
            if (override >= 0 && Double.compare(CursedFateBridge.getDoubleField(vars, CooldownBindings.field(binding.slot())), applied) != 0) {
                CursedFateBridge.setDoubleField(vars, CooldownBindings.field(binding.slot()), applied);
                CursedFateBridge.syncPlayerVariables(vars, player);
            }
            // Records the value now in the field, so the tick scan's next comparison starts from
            // the override rather than the native duration.
            SAMPLES.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>())
                    .put(binding.slot(), new CooldownBindings.Sample(binding, applied));
        }));
        MoveConfigStore.saveIfDirty();
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;
        CursedFateBridge.getPlayerVariables(player).ifPresent(vars -> {
            Map<Integer, CooldownBindings.Sample> samples = SAMPLES.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
            boolean noCooldowns = CursedFateBridge.hasNoCooldowns(player.m_9236_());
            boolean changed = false;
            // Slots 1 through 22 are checked on every tick; a slot with no resolved binding has
            // its sample discarded.
            for (int slot = 1; slot <= CooldownBindings.SLOT_COUNT; slot++) {
                Optional<CooldownBindings.Binding> target = CooldownBindings.resolvedSlot(vars, slot, TechniqueScanner::resolveOwner);
                if (target.isEmpty()) { samples.remove(slot); continue; }
                CooldownBindings.Binding binding = target.get();
                double remaining = CursedFateBridge.getDoubleField(vars, CooldownBindings.field(slot));
                CooldownBindings.Sample current = new CooldownBindings.Sample(binding, remaining);
                CooldownBindings.Sample previous = samples.put(slot, current);
                // Overrides apply only to the slot being cast: AbilityNumHeld must equal the slot
                // number, and AbilityToCast must equal the binding's ability id.
                boolean castingThisSlot = CursedFateBridge.getDoubleField(vars, "AbilityNumHeld") == slot
                        && CursedFateBridge.getDoubleField(vars, "AbilityToCast") == binding.abilityId();
                // The sample was updated before this check, so every slot tracks its latest value
                // even when no override is applied.
                if (noCooldowns || !castingThisSlot || !CooldownBindings.isNewAssignment(previous, current)) continue;
                MoveConfigStore.observeMoveCooldown(binding.technique(), binding.abilityId(), remaining);
                double override = MoveConfigStore.getMoveCooldown(binding.technique(), binding.abilityId());
                if (override >= 0 && Double.compare(remaining, override) != 0) {
                    CursedFateBridge.setDoubleField(vars, CooldownBindings.field(slot), override);
                    // Stores the override as the sample so the next tick compares against the
                    // written value rather than the pre-override one.
                    samples.put(slot, new CooldownBindings.Sample(binding, override));
                    changed = true;
                }
            }
            // One sync per tick covers all slots changed in the loop.
            if (changed) CursedFateBridge.syncPlayerVariables(vars, player);
        });
        // The handler runs in both tick phases, but it saves only once per tick, at END.
        if (event.phase == TickEvent.Phase.END) MoveConfigStore.saveIfDirty();
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SAMPLES.remove(event.getEntity().m_20148_());
        MoveConfigStore.saveIfDirty(true);
    }
}
