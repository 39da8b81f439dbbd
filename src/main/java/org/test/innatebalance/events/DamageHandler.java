/*
 * Scales the damage of hits caused by configured moves. onLivingHurt finds the player behind a
 * damage source by following projectile, ownable and reflective getOwner links, or by asking
 * SummonTracker for the owner of a remembered summon. For a server player whose hit has a
 * non-minecraft damage type, or comes from a mod entity or a tagged summon, it resolves the
 * technique and ability id. It then records the move and its first observed damage in
 * MoveConfigStore and multiplies the amount by the move's multiplier. Each scaled hit is
 * remembered per victim, so later fire or lava ticks that have no attacker get the same
 * multiplier.
 */
package org.test.innatebalance.events;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.test.innatebalance.compat.AddonMenuDiscovery;
import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.EventHorizonDamageBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.compat.TechniqueScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class DamageHandler {

    /**
     * How many ticks after AbilityTracker's last recorded cast a hit may still be credited to that
     * cast when the live AbilityToCast field gives no valid move.
     */
    private static final long ABILITY_GRACE_TICKS = 120;
    /**
     * Lifetime of a victim's remembered move. A hit at tick 1000 keeps the fallback usable through
     * tick 1120.
     */
    private static final long DOT_MEMORY_TICKS = 120;
    /**
     * Depths 0 to 3 are examined, so at most four entities are visited along an owner chain.
     */
    private static final int OWNER_RESOLUTION_MAX_DEPTH = 3;
    /**
     * Keyed by victim UUID, with one entry per victim. A later scaled hit overwrites the entry, so
     * the most recent move wins.
     */
    private static final Map<UUID, DotDamageState> DOT_DAMAGE_BY_VICTIM = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first event always runs a sweep.
     */
    private static long nextCleanupTick = 0L;

    private DamageHandler() {}

    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity victim = event.getEntity();
        // Without a victim or level, now is 0. Expiry checks then treat every remembered entry as
        // still live.
        long now = (victim != null && victim.m_9236_() != null) ? victim.m_9236_().m_46467_() : 0L;
        if (now >= nextCleanupTick) {
            // Sweeps expired entries at most once every 100 ticks instead of on every hit.
            DOT_DAMAGE_BY_VICTIM.values().removeIf(state -> state.expiresAtTick() < now);
            nextCleanupTick = now + 100L;
        }

        // Direct ownership is tried first. Only when it finds no player does SummonTracker's tag
        // map get to credit an owner, who is then looked up by UUID in the victim's level.
        Player attacker = resolveAttacker(source);
        if (attacker == null && victim != null && victim.m_9236_() != null) {
            UUID summonedOwnerId = SummonTracker.resolveSummonedOwnerId(source, victim.m_9236_().m_46467_());
            if (summonedOwnerId != null) {
                attacker = victim.m_9236_().m_46003_(summonedOwnerId);
            }
        }
        // With no player found, the only adjustment left is the per-victim fallback for fire and
        // lava damage.
        if (attacker == null) {
            applyDotFallbackMultiplier(event, source, victim, now);
            return;
        }
        // Players that are not ServerPlayer instances get no scaling and no remembered move.
        if (!(attacker instanceof ServerPlayer serverAttacker)) {
            return;
        }
        // A source counts as an ability when its damage type key is outside the minecraft
        // namespace or its direct entity is a non-player mod entity.
        boolean trackableAbilitySource = isTrackableAbilitySource(source);
        // The damage type id is passed as a string, or as an empty string when the type has no
        // key. A match from the bridge takes precedence over every other way of resolving the
        // move.
        Optional<EventHorizonDamageBridge.MoveOrigin> procedureMove = EventHorizonDamageBridge.resolve(
            source.m_269150_().m_203543_().map(key -> key.m_135782_().toString()).orElse(""));

        AddonMenuDiscovery.discoverCast(serverAttacker);

        // The whole adjustment runs only when the attacker has CursedFate player variables.
        // Otherwise the hit is left unchanged.
        CursedFateBridge.getPlayerVariables(serverAttacker).ifPresent(vars -> {
            AbilityTracker.AbilityState summonedMove = SummonTracker.resolveSummonedMove(source, serverAttacker);
            // A hit that is not a trackable ability source is ignored unless the damaging entity
            // is a remembered summon of this attacker.
            if (!trackableAbilitySource && summonedMove == null) {
                return;
            }
            ResolvedMoveContext resolved = procedureMove
                .map(move -> new ResolvedMoveContext(move.technique(), move.abilityId(), Set.of()))
                .orElseGet(() -> resolveMoveContext(serverAttacker, vars, summonedMove, trackableAbilitySource));
            // An ability id of 0 or below, or a blank technique, means no move was identified.
            if (resolved == null || resolved.abilityId() <= 0 || resolved.technique().isBlank()) {
                return;
            }
            String technique = resolved.technique();
            int abilityId = resolved.abilityId();
            // Only moves that MoveConfigStore reports as owned are recorded or scaled.
            if (!MoveConfigStore.isOwnedMove(technique, abilityId)) {
                return;
            }

            // Negative amounts are clamped to 0, so they never seed a base damage.
            double observedDamage = Math.max(0.0, event.getAmount());
            String detectedName = MoveScanner.detectMoveNameForAbility(serverAttacker, technique, abilityId);
            // changed collects whether any store write happened. The config is therefore saved at
            // most once per hit, and not at all when nothing changed.
            boolean changed = MoveConfigStore.ensureMove(technique, abilityId, detectedName);
            if (MoveConfigStore.markDamage(technique, abilityId)) {
                changed = true;
            }
            // A negative stored base means none has been recorded yet. The first hit above 0.01 is
            // captured before the multiplier is applied, so the base stays the unscaled amount.
            if (MoveConfigStore.getMoveBaseDamage(technique, abilityId) < 0.0 && observedDamage > 0.01) {
                MoveConfigStore.updateMoveBaseDamage(technique, abilityId, observedDamage);
                changed = true;
            }
            if (changed) {
                MoveConfigStore.saveIfDirty();
            }

            // Apply per-move damage multiplier
            double multiplier = MoveConfigStore.getDamageMultiplier(technique, abilityId, resolved.variants());
            applyMultiplier(event, multiplier);
            // Stored after scaling, so the victim's following fire or lava ticks inherit this
            // move's multiplier.
            rememberDotDamage(victim, serverAttacker.m_20148_(), resolved, now);
        });
    }

    /**
     * Precedence is a tagged summon first, then the attacker's live AbilityToCast and Technique
     * fields, then the last cast AbilityTracker recorded within ABILITY_GRACE_TICKS. When
     * allowLiveFallback is false, only the summon tag is used.
     */
    private static ResolvedMoveContext resolveMoveContext(ServerPlayer attacker, Object vars, AbilityTracker.AbilityState summonState, boolean allowLiveFallback) {
        if (summonState != null && summonState.abilityId() > 0 && !summonState.technique().isBlank()) {
            return new ResolvedMoveContext(summonState.technique(), summonState.abilityId(), summonState.variants());
        }
        if (!allowLiveFallback) {
            return null;
        }

        // The field is read as a double and truncated, so 3.7 becomes 3.
        // TechniqueScanner.resolveOwner then derives the technique from the stored Technique
        // string and that id.
        int liveAbilityId = (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast");
        String liveTechnique = TechniqueScanner.resolveOwner(
            CursedFateBridge.getStringField(vars, "Technique"),
            liveAbilityId
        );
        if (liveAbilityId > 0 && !liveTechnique.isBlank()) {
            return new ResolvedMoveContext(liveTechnique, liveAbilityId, AbilityTracker.captureVariants(attacker, vars));
        }

        AbilityTracker.AbilityState last = AbilityTracker.getLastAbility(attacker.m_20148_());
        // Example: a cast recorded at tick 500 is still credited for hits up to tick 620.
        if (last != null && last.gameTime() + ABILITY_GRACE_TICKS >= attacker.m_9236_().m_46467_()) {
            return new ResolvedMoveContext(last.technique(), last.abilityId(), last.variants());
        }
        return null;
    }

    /**
     * Tries the causing entity first and then the direct entity, each with its own fresh depth
     * budget.
     */
    private static Player resolveAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        Player causing = resolvePlayerFromEntity(source.m_7639_(), 0);
        if (causing != null) {
            return causing;
        }
        return resolvePlayerFromEntity(source.m_7640_(), 0);
    }

    /**
     * Recurses through owner links until a Player is found or the depth passes
     * OWNER_RESOLUTION_MAX_DEPTH. Because depth always grows, entities that own each other cannot
     * loop forever.
     */
    private static Player resolvePlayerFromEntity(Entity entity, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }
        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            Player ownerPlayer = resolvePlayerFromEntity(owner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        // If the owner entity yields no player, the stored owner UUID is passed to the level's
        // m_46003_ lookup. Its result is returned even when it is null, which skips the reflective
        // checks below.
        if (entity instanceof OwnableEntity ownableEntity) {
            Entity owner = ownableEntity.m_269323_();
            Player ownerPlayer = resolvePlayerFromEntity(owner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
            UUID ownerId = ownableEntity.m_21805_();
            if (ownerId != null && entity.m_9236_() != null) {
                return entity.m_9236_().m_46003_(ownerId);
            }
        }

        // Public getOwner and getOwnerUUID methods are found by reflection. This covers entity
        // types that expose an owner without implementing Projectile or OwnableEntity.
        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            Player ownerPlayer = resolvePlayerFromEntity(reflectedOwner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }
        UUID ownerId = resolveOwnerUuid(entity);
        if (ownerId != null && entity.m_9236_() != null) {
            return entity.m_9236_().m_46003_(ownerId);
        }
        return null;
    }

    /**
     * getMethod finds only public methods, including inherited ones. Any lookup or invocation
     * failure, or a result that is not an Entity, yields null.
     */
    private static Entity resolveOwnerEntity(Entity entity) {
        try {
            Method method = entity.getClass().getMethod("getOwner");
            Object owner = method.invoke(entity);
            return owner instanceof Entity ownerEntity ? ownerEntity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static UUID resolveOwnerUuid(Entity entity) {
        try {
            Method method = entity.getClass().getMethod("getOwnerUUID");
            Object ownerId = method.invoke(entity);
            return ownerId instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Non-finite multipliers and exactly 1.0 leave the amount unchanged. For example, 8.0 damage
     * with a multiplier of 1.5 becomes 12.0.
     */
    private static void applyMultiplier(LivingHurtEvent event, double multiplier) {
        if (event == null || !Double.isFinite(multiplier) || multiplier == 1.0) {
            return;
        }
        event.setAmount((float) (event.getAmount() * multiplier));
    }

    private static void rememberDotDamage(Entity victim, UUID attackerId, ResolvedMoveContext context, long now) {
        if (victim == null || attackerId == null) {
            return;
        }
        DOT_DAMAGE_BY_VICTIM.put(victim.m_20148_(), new DotDamageState(attackerId, context, now + DOT_MEMORY_TICKS));
    }

    /**
     * Scales fire and lava damage that has no resolvable player by the victim's remembered move.
     * An expired entry is dropped as soon as it is seen, rather than waiting for the periodic
     * sweep.
     */
    private static void applyDotFallbackMultiplier(LivingHurtEvent event, DamageSource source, Entity victim, long now) {
        if (event == null || source == null || victim == null || !isLikelyDotSource(source)) {
            return;
        }
        DotDamageState state = DOT_DAMAGE_BY_VICTIM.get(victim.m_20148_());
        if (state == null) {
            return;
        }
        if (state.expiresAtTick() < now) {
            DOT_DAMAGE_BY_VICTIM.remove(victim.m_20148_());
            return;
        }

        ResolvedMoveContext context = state.context();
        // The multiplier is read fresh from the store, so a config change takes effect on the
        // remaining ticks of the window.
        double multiplier = MoveConfigStore.getDamageMultiplier(context.technique(), context.abilityId(), context.variants());
        applyMultiplier(event, multiplier);
    }

    /**
     * Matches by substring on the lowercased id, so any id containing one of these words, in any
     * case, qualifies.
     */
    private static boolean isLikelyDotSource(DamageSource source) {
        String key = sourceKey(source);
        return key.contains("onfire")
            || key.contains("infire")
            || key.contains("lava");
    }

    private static boolean isTrackableAbilitySource(DamageSource source) {
        if (source == null) {
            return false;
        }
        return source.m_269150_().m_203543_().map(key -> !key.m_135782_().m_135827_().equals("minecraft")).orElse(false)
            || isModEntity(source.m_7640_());
    }

    /**
     * Players never count. Other entities count when their registry key namespace is not
     * minecraft.
     */
    private static boolean isModEntity(Entity entity) {
        return entity != null
            && !(entity instanceof Player)
            && !BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_().equals("minecraft");
    }

    /**
     * A null or blank id becomes unknown, which matches none of the fire or lava substrings.
     */
    private static String sourceKey(DamageSource source) {
        if (source == null) {
            return "unknown";
        }
        String raw = source.m_19385_();
        if (raw == null || raw.isBlank()) {
            return "unknown";
        }
        return raw.toLowerCase(Locale.ROOT);
    }

    /**
     * variants is an empty set when the move came from EventHorizonDamageBridge.
     */
    private record ResolvedMoveContext(String technique, int abilityId, Set<String> variants) {}

    /**
     * expiresAtTick is an absolute tick that is compared directly against now.
     */
    private record DotDamageState(UUID attackerId, ResolvedMoveContext context, long expiresAtTick) {}
}
