/*
 * Stand-in for the entity searches in Cursed Fate's move procedures: the living entities a move
 * may hit near a point, which are never players, the user itself or the user's own summons.
 */
package cursedfate.procedures;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class Targets {
    private Targets() {
    }

    /** Living non-player entities within radius of (x, y, z), nearest first, other than user and what it owns. */
    public static List<LivingEntity> around(Level level, double x, double y, double z, double radius, Entity user) {
        UUID userId = user == null ? null : user.m_20148_();
        return level.getEntities().stream()
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .filter(target -> target != user && !(target instanceof Player))
                .filter(target -> !(target instanceof OwnableEntity owned && userId != null
                        && Objects.equals(owned.m_21805_(), userId)))
                .filter(target -> distanceSqr(target, x, y, z) <= radius * radius)
                .sorted(Comparator.comparingDouble(target -> distanceSqr(target, x, y, z)))
                .toList();
    }

    /** The nearest entity that user may hit within radius of itself. */
    public static Optional<LivingEntity> nearest(Entity user, double radius) {
        return around(user.m_9236_(), user.m_20185_(), user.m_20186_(), user.m_20189_(), radius, user)
                .stream().findFirst();
    }

    private static double distanceSqr(Entity entity, double x, double y, double z) {
        double dx = entity.m_20185_() - x, dy = entity.m_20186_() - y, dz = entity.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
