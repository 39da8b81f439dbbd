/*
 * Follows each server player's ability casts through the variables exposed by CursedFateBridge and
 * keeps per-player state in concurrent maps keyed by UUID. On each end-of-tick pass it first
 * settles any due energy correction. It then notices a newly selected ability, records it as the
 * last ability and in a bounded history, registers the move with MoveConfigStore, and queues an
 * energy correction a few ticks ahead. observeNativeCast does the same registration when a
 * cooldown hook sees a cast. The correction compares the energy actually spent with the configured
 * cost and multipliers, then rewrites the player's energy field.
 */
package org.test.innatebalance.events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.test.innatebalance.compat.AddonMenuDiscovery;
import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.compat.MoveVariants;
import org.test.innatebalance.compat.TechniqueScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class AbilityTracker {

    private static final String CE_FIELD = "CursedEnegry";
    private static final String CE_MAX_FIELD = "CursedEnegryMax";
    /**
     * Delay between detecting a cast and measuring how much energy it took, which gives the cast
     * time to be charged; a cast seen at tick 100 is settled at tick 103.
     */
    private static final long CE_CAPTURE_TICKS = 3L;

    private static final long LAST_ABILITY_MEMORY_TICKS = 200L;
    private static final int MAX_RECENT_MOVES = 30;

    private static final int CE_MASTERY_FIRST_ABILITY = 14;
    private static final int CE_MASTERY_LAST_ABILITY = 19;

    /**
     * Last owned cast per player, together with the variants active when it was seen; read by
     * getLastAbility.
     */
    private static final Map<UUID, AbilityState> LAST_ABILITY = new ConcurrentHashMap<>();
    /**
     * Ability currently selected per player, used to tell a new selection apart from the same one
     * held across ticks.
     */
    private static final Map<UUID, ActiveAbilityState> ACTIVE_ABILITY = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingCursedEnergyAdjustment> PENDING_CE = new ConcurrentHashMap<>();
    /**
     * Energy value from the end of the previous tick, used as the pre-cast baseline so a charge
     * applied on the detecting tick is still counted.
     */
    private static final Map<UUID, Double> LAST_SEEN_CE = new ConcurrentHashMap<>();
    private static final Map<UUID, Deque<RecentMoveUsage>> RECENT_MOVES = new ConcurrentHashMap<>();

    private AbilityTracker() {
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the tick when f_46443_ on the player's level is set or the phase is not END.
        if (event.player.m_9236_().f_46443_ || event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        CursedFateBridge.getPlayerVariables(player).ifPresent(vars -> {
            AddonMenuDiscovery.discoverCast(player);
            UUID playerId = player.m_20148_();
            long gameTime = player.m_9236_().m_46467_();
            // Falls back to the current energy on a player's first tick, when no previous value is
            // stored.
            double previousEnergy = LAST_SEEN_CE.getOrDefault(playerId, CursedFateBridge.getDoubleField(vars, CE_FIELD));
            double ability = CursedFateBridge.getDoubleField(vars, "AbilityToCast");
            int abilityId = (int) ability;
            String technique = TechniqueScanner.resolveOwner(CursedFateBridge.getStringField(vars, "Technique"), abilityId);
            String menu = CursedFateBridge.getStringField(vars, "Menu");
            // A cast counts as owned only when an ability is selected and TechniqueScanner
            // resolved a technique for it; an unowned cast cancels any queued correction so it is
            // not charged to the wrong move.
            boolean owned = ability > 0.0D && !technique.isEmpty();
            if (ability > 0.0D && !owned) PENDING_CE.remove(playerId);

            // Settles a correction due from an earlier cast before this tick's selection is
            // processed, so a new cast can then queue its own.
            applyPendingCursedEnergyAdjustment(player, vars, gameTime);

            if (ability <= 0.0D) {
                ACTIVE_ABILITY.remove(playerId);
            } else {
                ActiveAbilityState current = new ActiveAbilityState(abilityId, technique, menu);
                ActiveAbilityState previousActive = ACTIVE_ABILITY.put(playerId, current);
                // The records compare by id, technique and menu, so holding the same ability over
                // many ticks triggers registration only once.
                boolean changedAbility = previousActive == null || !previousActive.equals(current);
                if (changedAbility && !owned) {
                    PENDING_CE.remove(playerId);
                    LAST_ABILITY.remove(playerId);
                }
                if (changedAbility && owned) {
                    LAST_ABILITY.put(playerId, new AbilityState(abilityId, technique, gameTime, captureVariants(player, vars)));
                    String detectedName = MoveScanner.detectMoveNameForAbility(player, technique, abilityId);

                    boolean changed = MoveConfigStore.ensureMove(technique, abilityId, detectedName);
                    if (changed) {
                        MoveConfigStore.saveIfDirty();
                    }

                    // History entries need a readable name, so a move with no detected name is
                    // listed as "Ability" followed by its id, for example "Ability 12".
                    String historyMoveName = detectedName == null || detectedName.isBlank()
                            ? "Ability " + abilityId
                            : detectedName;
                    recordRecentMove(playerId, technique, abilityId, historyMoveName, gameTime);
                    queueCursedEnergyAdjustment(playerId, technique, abilityId, previousEnergy, gameTime);
                }
            }

            AbilityState lastAbility = LAST_ABILITY.get(playerId);
            // With 200 ticks of memory, a cast recorded at tick 1000 is forgotten on the first
            // tick after 1200.
            if (lastAbility != null && lastAbility.gameTime() + LAST_ABILITY_MEMORY_TICKS < gameTime) {
                LAST_ABILITY.remove(playerId);
            }
            // Stored last so that the next tick's baseline is this tick's final energy, after any
            // correction applied above.
            LAST_SEEN_CE.put(playerId, CursedFateBridge.getDoubleField(vars, CE_FIELD));
        });
    }

    public static boolean isInnateMenu(String menu) {
        // Surrounding whitespace and letter case are ignored, so " innate " matches.
        return menu != null && menu.trim().equalsIgnoreCase("Innate");
    }

    /**
     * Inclusive range: ids 14 through 19 return true.
     */
    public static boolean isCursedEnergyMasteryAbility(int abilityId) {
        return abilityId >= CE_MASTERY_FIRST_ABILITY && abilityId <= CE_MASTERY_LAST_ABILITY;
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        ACTIVE_ABILITY.remove(playerId);
        LAST_ABILITY.remove(playerId);
        PENDING_CE.remove(playerId);
        LAST_SEEN_CE.remove(playerId);
        RECENT_MOVES.remove(playerId);
        // Forces a save so pending config changes are written when a player leaves.
        MoveConfigStore.saveIfDirty(true);
    }

    public static AbilityState getLastAbility(UUID playerId) {
        return LAST_ABILITY.get(playerId);
    }

    public static void observeNativeCast(ServerPlayer player, Object vars,
            String owner, int abilityId) {
        // Ignores the call unless the player's AbilityToCast field still holds this ability id.
        if (CursedFateBridge.getDoubleField(vars, "AbilityToCast") != abilityId) return;
        String menu = CursedFateBridge.getStringField(vars, "Menu");
        ActiveAbilityState current = new ActiveAbilityState(abilityId, owner, menu);
        ActiveAbilityState previous = ACTIVE_ABILITY.put(player.m_20148_(), current);
        // If the selection is already tracked, the tick path or an earlier call has already
        // registered this cast.
        if (current.equals(previous)) return;
        long now = player.m_9236_().m_46467_();
        LAST_ABILITY.put(player.m_20148_(), new AbilityState(abilityId, owner, now, captureVariants(player, vars)));
        String name = TechniqueScanner.moveName(owner, abilityId);
        MoveConfigStore.ensureMove(owner, abilityId, name);
        recordRecentMove(player.m_20148_(), owner, abilityId, name, now);
        // Unlike onPlayerTick, this path takes the move name from TechniqueScanner and does not
        // save the config; the energy baseline is the previous tick's value when one was seen.
        queueCursedEnergyAdjustment(player.m_20148_(), owner, abilityId,
                LAST_SEEN_CE.getOrDefault(player.m_20148_(), CursedFateBridge.getDoubleField(vars, CE_FIELD)), now);
    }

    /**
     * Returns newest first and at most limit entries, so limit 5 with 30 stored gives the five
     * most recent; a null id or a limit of zero or less gives an empty list.
     */
    public static List<RecentMoveUsage> getRecentMoves(UUID playerId, int limit) {
        if (playerId == null || limit <= 0) {
            return List.of();
        }
        Deque<RecentMoveUsage> history = RECENT_MOVES.get(playerId);
        if (history == null || history.isEmpty()) {
            return List.of();
        }
        List<RecentMoveUsage> result = new ArrayList<>();
        // ArrayDeque is not thread-safe, so both reads and writes lock on the deque itself.
        synchronized (history) {
            int max = Math.min(limit, history.size());
            Iterator<RecentMoveUsage> it = history.descendingIterator();
            while (it.hasNext() && result.size() < max) {
                result.add(it.next());
            }
        }
        return result;
    }

    private static void recordRecentMove(UUID playerId, String technique, int abilityId, String moveName, long gameTime) {
        Deque<RecentMoveUsage> history = RECENT_MOVES.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        String safeTechnique = technique == null ? "" : technique.trim();
        String safeMoveName = moveName == null || moveName.isBlank() ? "Unknown Move" : moveName.trim();
        synchronized (history) {
            history.addLast(new RecentMoveUsage(safeTechnique, abilityId, safeMoveName, gameTime));
            // Oldest entries are evicted from the front so that at most 30 remain.
            while (history.size() > MAX_RECENT_MOVES) {
                history.removeFirst();
            }
        }
    }

    private static void queueCursedEnergyAdjustment(UUID playerId, String technique, int abilityId,
            double previousEnergy, long gameTime) {
        // Only one correction is pending per player, so a newer cast replaces an older one that
        // has not settled yet; a negative starting energy is clamped to zero.
        PENDING_CE.put(playerId, new PendingCursedEnergyAdjustment(technique, abilityId,
                Math.max(0.0D, previousEnergy), gameTime + CE_CAPTURE_TICKS));
    }

    private static void applyPendingCursedEnergyAdjustment(ServerPlayer player,
            Object vars, long gameTime) {
        UUID playerId = player.m_20148_();
        PendingCursedEnergyAdjustment pending = PENDING_CE.get(playerId);
        // Does nothing until the scheduled tick; the entry is removed before any work is done, so
        // each correction runs at most once.
        if (pending == null || gameTime < pending.applyAtTick()) {
            return;
        }
        PENDING_CE.remove(playerId);

        double currentEnergy = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        double observedSpent = Math.max(0.0D, pending.startEnergy() - currentEnergy);
        double overrideCost = MoveConfigStore.getMoveCursedEnergyCost(pending.technique(), pending.abilityId());
        // With no configured cost (a negative value) and a measurable drain, the observed drain is
        // stored as the move's cost, and later casts use it as the override.
        if (overrideCost < 0.0D && observedSpent > 0.01D) {
            MoveConfigStore.updateMoveCursedEnergyCost(pending.technique(), pending.abilityId(), observedSpent);
            MoveConfigStore.saveIfDirty();
        }

        // Example: start 100 and current 80 give observedSpent 20. With no override, technique
        // multiplier 1.5 and global 1.0, desiredSpent is 30 and delta is 10, so energy is set to
        // 70. A multiplier of 0.5 gives delta -10 instead and refunds energy to 90.
        double baseCost = overrideCost >= 0.0D ? overrideCost : observedSpent;
        double techniqueMultiplier = MoveConfigStore.getTechniqueCursedEnergyMultiplier(pending.technique());
        double globalMultiplier = MoveConfigStore.getGlobalCursedEnergyMultiplier();
        double desiredSpent = Math.max(0.0D, baseCost * techniqueMultiplier * globalMultiplier);
        double delta = desiredSpent - observedSpent;
        // Differences of a hundredth or less are ignored, so the field is not rewritten over
        // rounding noise.
        if (Math.abs(delta) <= 0.01D) {
            return;
        }

        double maxEnergy = CursedFateBridge.getDoubleField(vars, CE_MAX_FIELD);
        double targetEnergy = currentEnergy - delta;
        targetEnergy = Math.max(0.0D, targetEnergy);
        // The target is kept between zero and the maximum; a non-positive maximum skips the upper
        // clamp.
        if (maxEnergy > 0.0D) {
            targetEnergy = Math.min(targetEnergy, maxEnergy);
        }
        if (Math.abs(targetEnergy - currentEnergy) <= 0.01D) {
            return;
        }

        // The new value is written and then synced so the player sees the corrected energy.
        CursedFateBridge.setDoubleField(vars, CE_FIELD, targetEnergy);
        CursedFateBridge.syncPlayerVariables(vars, player);
    }

    public static Set<String> captureVariants(ServerPlayer player, Object vars) {
        boolean held = false;
        // A set flag in any of holdability1 through holdability11 marks the cast as held.
        for (int slot = 1; slot <= 11; slot++) {
            held |= CursedFateBridge.getBooleanField(vars, "holdability" + slot);
        }
        Set<String> active = MoveVariants.active(vars, player.m_6144_(), held);
        active.addAll(CursedFateBridge.activeAddonConditions(player));
        if (player.m_20142_()) active.add("sprint");
        if (!player.m_20096_()) active.add("airborne");
        return active;
    }

    public record AbilityState(int abilityId, String technique, long gameTime, Set<String> variants) {
        public AbilityState {
            // Variants are copied into an unmodifiable set, so later edits to the captured set do
            // not change the stored state.
            variants = Set.copyOf(variants);
        }

        public AbilityState(int abilityId, String technique, long gameTime) {
            this(abilityId, technique, gameTime, Set.of());
        }
    }

    private record ActiveAbilityState(int abilityId, String technique, String menu) {}

    public record RecentMoveUsage(String technique, int abilityId, String moveName, long gameTime) {}

    private record PendingCursedEnergyAdjustment(String technique, int abilityId, double startEnergy, long applyAtTick) {}
}
