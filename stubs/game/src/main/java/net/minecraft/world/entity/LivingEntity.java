/*
 * Stand-in for Minecraft's LivingEntity: health, and hurt as Forge does it, posting
 * LivingHurtEvent and applying the event's amount unless it was cancelled.
 */
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth */
    public void m_21153_(float health) {
        // Stores any value; Minecraft clamps health to between zero and max health.
        this.health = health;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || health <= 0.0F) {
            return false;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        health = Math.max(0.0F, health - Math.max(0.0F, event.getAmount()));
        if (health <= 0.0F && !(this instanceof net.minecraft.world.entity.player.Player)) {
            // Discarded at once here; Minecraft runs its death handling instead.
            m_146870_();
        }
        return true;
    }
}
