/*
 * Stand-in for the familiar that Star Rage's Star Familiar summons: an entity of type
 * cursedfate:star_familiar owned by its summoner, which every 20 ticks of its life strikes the
 * nearest mob within 6 blocks (minecraft:mob_attack) and leaves after 200 ticks.
 */
package cursedfate.entity;

import java.util.Objects;
import java.util.UUID;

import cursedfate.procedures.Targets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

public class StarFamiliarEntity extends LivingEntity implements OwnableEntity {
    public static final EntityType<StarFamiliarEntity> TYPE =
            EntityType.register(new ResourceLocation("cursedfate", "star_familiar"));
    private static final int ATTACK_TICKS = 20;
    private static final int LIFE_TICKS = 200;
    private static final double RADIUS = 6;
    private static final float DAMAGE = 3;

    private final UUID owner;
    private int age;

    public StarFamiliarEntity(Level level, UUID owner) {
        super(TYPE, level);
        this.owner = owner;
    }

    @Override
    public UUID m_21805_() {
        return owner;
    }

    @Override
    public void m_8119_() {
        age++;
        if (age >= LIFE_TICKS) {
            m_146870_();
            return;
        }
        if (age % ATTACK_TICKS == 0) {
            Targets.around(m_9236_(), m_20185_(), m_20186_(), m_20189_(), RADIUS, this).stream()
                    .filter(target -> !(target instanceof OwnableEntity owned && Objects.equals(owned.m_21805_(), owner)))
                    .findFirst()
                    .ifPresent(target -> target.m_6469_(
                            DamageSource.of(new ResourceLocation("minecraft", "mob_attack"), "mob", this, this), DAMAGE));
        }
    }
}
