/*
 * Remembers which player move spawned a non-player entity, so later damage by that entity can be
 * credited to the move. onEntityJoin tags a new entity with its owner's current or recent cast.
 * For a mod entity with no usable owner cast, it instead tags the entity with the cast of the
 * single player within distance 48 who cast in the last 40 ticks. onEntityLeave drops the tag.
 * DamageHandler reads tags through resolveSummonedMove, which requires the owner to match, and
 * through resolveSummonedOwnerId, which does not. Lookups walk owner links up to four hops deep
 * and evict expired tags whenever they meet them.
 */
package org.test.innatebalance.events;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.TechniqueScanner;

public final class SummonTracker {

    /**
     * A tag made at tick 1000 is honoured until tick 73000.
     */
    private static final long SUMMON_MEMORY_TICKS = 72000L;
    /**
     * How recent a cast must be, relative to the spawn tick, for the new entity to be tagged with
     * it.
     */
    private static final long PROXIMITY_TAG_WINDOW_TICKS = 40L;
    /**
     * Compared against squared distance, so no square root is needed. The radius is 48.
     */
    private static final double PROXIMITY_TAG_RADIUS_SQ = 48.0 * 48.0;
    /**
     * Allows depths 0 to 4, one hop more than DamageHandler's own walk.
     */
    private static final int OWNER_RESOLUTION_MAX_DEPTH = 4;
    /**
     * Keyed by the summoned entity's UUID. A second join by the same UUID overwrites its tag.
     */
    private static final Map<UUID, SummonedMoveState> SUMMONED_MOVES = new ConcurrentHashMap<>();

    private SummonTracker() {}

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;

        Entity entity = event.getEntity();
        if (entity == null || entity instanceof Player || entity.m_9236_() == null) return;
        if (!isTrackableCursedFateEntity(entity)) {
            // Vanilla entities are only tracked while their owner has an active cast.
            Player owner = resolvePlayerFromEntity(entity, 0);
            Object vars = CursedFateBridge.getPlayerVariables(owner).orElse(null);
            if (CursedFateBridge.getDoubleField(vars, "AbilityToCast") <= 0) {
                return;
            }
        }

        long now = event.getLevel().m_46467_();
        SummonedMoveState resolved = null;
        // The owner is resolved again here, for both vanilla and mod entities.
        Player owner = resolvePlayerFromEntity(entity, 0);
        if (owner instanceof ServerPlayer serverOwner) {
            // A live cast is stamped with the owner level's current tick and passes. A
            // last-ability record from tick 900 passes only for spawns up to tick 940.
            AbilityTracker.AbilityState abilityState = resolveAbilityFromOwner(serverOwner);
            if (abilityState != null
                && abilityState.abilityId() > 0
                && !abilityState.technique().isBlank()
                && abilityState.gameTime() + PROXIMITY_TAG_WINDOW_TICKS >= now) {
                resolved = new SummonedMoveState(
                    serverOwner.m_20148_(),
                    abilityState.technique(),
                    abilityState.abilityId(),
                    now,
                    abilityState.variants()
                );
            }
        }

        // Proximity matching is used only for non-minecraft entities, never for vanilla ones.
        if (resolved == null && isTrackableCursedFateEntity(entity)) {
            resolved = resolveByNearbyCaster(entity, now);
        }

        if (resolved != null) {
            // taggedAtTick is the spawn tick, not the cast tick, so the memory window counts from
            // when the entity appeared.
            SUMMONED_MOVES.put(entity.m_20148_(), resolved);
        }
    }

    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (entity == null) return;
        // Removing the tag on leave keeps the map from growing with departed entities. Any other
        // entries stay until a lookup finds them expired.
        SUMMONED_MOVES.remove(entity.m_20148_());
    }

    /**
     * The causing entity is tried before the direct one. Each walk returns only tags whose ownerId
     * equals this owner.
     */
    public static AbilityTracker.AbilityState resolveSummonedMove(DamageSource source, ServerPlayer owner) {
        if (source == null || owner == null || owner.m_9236_() == null) {
            return null;
        }
        long now = owner.m_9236_().m_46467_();
        UUID ownerId = owner.m_20148_();

        AbilityTracker.AbilityState stateFromCause = resolveFromEntity(source.m_7639_(), ownerId, now, 0);
        if (stateFromCause != null) {
            return stateFromCause;
        }
        return resolveFromEntity(source.m_7640_(), ownerId, now, 0);
    }

    /**
     * Returns the owner UUID of a still-remembered tracked summon found along the
     * damage source's owner chain, without requiring an owner match.
     */
    public static UUID resolveSummonedOwnerId(DamageSource source, long now) {
        if (source == null) {
            return null;
        }
        // Any live tag wins, whoever owns it, so a summon tagged to another player makes that
        // player the attacker.
        SummonedMoveState fromCause = resolveAnyStateFromEntity(source.m_7639_(), now, 0);
        if (fromCause != null) {
            return fromCause.ownerId();
        }
        SummonedMoveState fromDirect = resolveAnyStateFromEntity(source.m_7640_(), now, 0);
        if (fromDirect != null) {
            return fromDirect.ownerId();
        }
        return null;
    }

    /**
     * A depth-first walk checks the entity's own tag, then its projectile owner, its ownable owner
     * and its reflective getOwner, each one level deeper. A live tag belonging to another owner is
     * kept, and the walk continues past it. For example, an arrow shot by a tagged summon of this
     * owner returns the summon's move at depth 1.
     */
    private static AbilityTracker.AbilityState resolveFromEntity(Entity entity, UUID ownerId, long now, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        SummonedMoveState state = SUMMONED_MOVES.get(entity.m_20148_());
        if (state != null) {
            if (state.ownerId().equals(ownerId) && state.taggedAtTick() + SUMMON_MEMORY_TICKS >= now) {
                return new AbilityTracker.AbilityState(state.abilityId(), state.technique(), state.taggedAtTick(), state.variants());
            }
            // Expired tags are evicted here, whoever owns them.
            if (state.taggedAtTick() + SUMMON_MEMORY_TICKS < now) {
                SUMMONED_MOVES.remove(entity.m_20148_());
            }
        }

        if (entity instanceof Projectile projectile) {
            AbilityTracker.AbilityState fromProjectileOwner = resolveFromEntity(projectile.m_19749_(), ownerId, now, depth + 1);
            if (fromProjectileOwner != null) {
                return fromProjectileOwner;
            }
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            AbilityTracker.AbilityState fromOwnableOwner = resolveFromEntity(ownableEntity.m_269323_(), ownerId, now, depth + 1);
            if (fromOwnableOwner != null) {
                return fromOwnableOwner;
            }
            // If an ownable entity's owner UUID matches, the owner's last recorded ability is
            // returned. No age check is applied to it.
            UUID ownableOwnerId = ownableEntity.m_21805_();
            if (ownableOwnerId != null && ownableOwnerId.equals(ownerId)) {
                AbilityTracker.AbilityState lastAbility = AbilityTracker.getLastAbility(ownerId);
                if (lastAbility != null) {
                    return lastAbility;
                }
            }
        }

        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            AbilityTracker.AbilityState fromReflectedOwner = resolveFromEntity(reflectedOwner, ownerId, now, depth + 1);
            if (fromReflectedOwner != null) {
                return fromReflectedOwner;
            }
        }
        return null;
    }

    /**
     * The same walk as resolveFromEntity, but with no owner match and no owner-UUID fallback. It
     * returns the raw tag, so callers can read its ownerId.
     */
    private static SummonedMoveState resolveAnyStateFromEntity(Entity entity, long now, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        SummonedMoveState state = SUMMONED_MOVES.get(entity.m_20148_());
        if (state != null) {
            if (state.taggedAtTick() + SUMMON_MEMORY_TICKS >= now) {
                return state;
            }
            SUMMONED_MOVES.remove(entity.m_20148_());
        }

        if (entity instanceof Projectile projectile) {
            SummonedMoveState fromProjectileOwner = resolveAnyStateFromEntity(projectile.m_19749_(), now, depth + 1);
            if (fromProjectileOwner != null) {
                return fromProjectileOwner;
            }
        }
        if (entity instanceof OwnableEntity ownableEntity) {
            SummonedMoveState fromOwnableOwner = resolveAnyStateFromEntity(ownableEntity.m_269323_(), now, depth + 1);
            if (fromOwnableOwner != null) {
                return fromOwnableOwner;
            }
        }
        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            SummonedMoveState fromReflectedOwner = resolveAnyStateFromEntity(reflectedOwner, now, depth + 1);
            if (fromReflectedOwner != null) {
                return fromReflectedOwner;
            }
        }
        return null;
    }

    /**
     * Prefers the live cast fields. When they give no valid id and technique, it returns the last
     * recorded ability, which may be null or of any age, so callers check age themselves.
     */
    private static AbilityTracker.AbilityState resolveAbilityFromOwner(ServerPlayer owner) {
        Optional<Object> varsOptional = CursedFateBridge.getPlayerVariables(owner);
        if (varsOptional.isPresent()) {
            Object vars = varsOptional.get();
            int abilityId = (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast");
            String technique = TechniqueScanner.resolveOwner(
                CursedFateBridge.getStringField(vars, "Technique"),
                abilityId
            );
            if (abilityId > 0 && !technique.isBlank()) {
                return new AbilityTracker.AbilityState(
                    abilityId,
                    technique,
                    owner.m_9236_().m_46467_(),
                    AbilityTracker.captureVariants(owner, vars)
                );
            }
        }

        return AbilityTracker.getLastAbility(owner.m_20148_());
    }

    /**
     * Only players with a valid, recent cast inside the radius are counted, and a second
     * qualifying player makes the result ambiguous, so nothing is tagged. For example, two casters
     * both at distance 10 give no tag, while casters at 10 and 60 tag the first.
     */
    private static SummonedMoveState resolveByNearbyCaster(Entity entity, long now) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }

        ServerPlayer bestPlayer = null;
        AbilityTracker.AbilityState bestAbility = null;
        boolean ambiguous = false;

        for (ServerPlayer player : serverLevel.m_6907_()) {
            AbilityTracker.AbilityState ability = resolveAbilityFromOwner(player);
            if (ability == null
                || ability.abilityId() <= 0
                || ability.technique().isBlank()
                || ability.gameTime() + PROXIMITY_TAG_WINDOW_TICKS < now) {
                continue;
            }
            double distanceSq = player.m_20280_(entity);
            if (distanceSq > PROXIMITY_TAG_RADIUS_SQ) {
                continue;
            }
            if (bestPlayer != null) {
                ambiguous = true;
                continue;
            }
            bestPlayer = player;
            bestAbility = ability;
        }

        // Ambiguity wins over a found player, so the order of iteration never decides between two
        // casters.
        if (bestPlayer == null || bestAbility == null || ambiguous) {
            return null;
        }
        return new SummonedMoveState(
            bestPlayer.m_20148_(),
            bestAbility.technique(),
            bestAbility.abilityId(),
            now,
            bestAbility.variants()
        );
    }

    /**
     * Any namespace other than minecraft counts, not only one mod's entities. A null key counts as
     * not trackable.
     */
    private static boolean isTrackableCursedFateEntity(Entity entity) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (key == null) {
            return false;
        }
        String namespace = key.m_135827_();
        return !"minecraft".equals(namespace);
    }

    /**
     * The same owner walk as DamageHandler's, one hop deeper. The UUID lookups return their result
     * directly, even when it is null.
     */
    private static Player resolvePlayerFromEntity(Entity entity, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile) {
            Player ownerPlayer = resolvePlayerFromEntity(projectile.m_19749_(), depth + 1);
            if (ownerPlayer != null) return ownerPlayer;
        }
        if (entity instanceof OwnableEntity ownableEntity) {
            Player ownerPlayer = resolvePlayerFromEntity(ownableEntity.m_269323_(), depth + 1);
            if (ownerPlayer != null) return ownerPlayer;
            UUID ownerId = ownableEntity.m_21805_();
            if (ownerId != null && entity.m_9236_() != null) {
                return entity.m_9236_().m_46003_(ownerId);
            }
        }
        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            Player ownerPlayer = resolvePlayerFromEntity(reflectedOwner, depth + 1);
            if (ownerPlayer != null) return ownerPlayer;
        }
        UUID ownerId = resolveOwnerUuid(entity);
        if (ownerId != null && entity.m_9236_() != null) {
            return entity.m_9236_().m_46003_(ownerId);
        }
        return null;
    }

    /**
     * Looks up a public getOwner by reflection. A failure or a result that is not an Entity gives
     * null.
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

    /**
     * Looks up a public getOwnerUUID by reflection. A failure or a result that is not a UUID gives
     * null.
     */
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
     * taggedAtTick is the spawn tick from which SUMMON_MEMORY_TICKS is counted.
     */
    private record SummonedMoveState(UUID ownerId, String technique, int abilityId, long taggedAtTick, Set<String> variants) {}
}
