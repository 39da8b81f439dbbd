/*
 * Stand-in for Cursed Fate's VFXOperaPullProcedure, the pull of Event Horizon: every mob within 6
 * blocks of the point, other than the user and its summons, takes cursedfate:normal_damage.
 */
package cursedfate.procedures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class VFXOperaPullProcedure {
    private static final double RADIUS = 6;
    private static final float DAMAGE = 6;

    private VFXOperaPullProcedure() {
    }

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(world instanceof Level level)) {
            return;
        }
        for (LivingEntity target : Targets.around(level, x, y, z, RADIUS, entity)) {
            target.m_6469_(DamageSource.of(new ResourceLocation("cursedfate", "normal_damage"), "normal_damage", entity, entity),
                    DAMAGE);
        }
    }
}
