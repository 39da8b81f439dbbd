/*
 * Stand-in for Minecraft's OwnableEntity: an entity that names its owner by UUID.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    /** getOwnerUUID */
    UUID m_21805_();

    /** level */
    Level m_9236_();

    /** getOwner: the owner while it is a player in this level. */
    default LivingEntity m_269323_() {
        UUID owner = m_21805_();
        return owner == null ? null : m_9236_().m_46003_(owner);
    }
}
