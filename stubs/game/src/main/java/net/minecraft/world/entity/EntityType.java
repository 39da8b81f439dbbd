/*
 * Stand-in for Minecraft's EntityType: a kind of entity, registered in
 * BuiltInRegistries.ENTITY_TYPE under its id.
 */
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register(new ResourceLocation("minecraft", "player"));
    /**
     * Typed as LivingEntity here, whereas Minecraft's ZOMBIE is an EntityType of Zombie.
     */
    public static final EntityType<LivingEntity> ZOMBIE = register(new ResourceLocation("minecraft", "zombie"));

    private EntityType() {
    }

    public static <T extends Entity> EntityType<T> register(ResourceLocation id) {
        return BuiltInRegistries.f_256780_.register(id, new EntityType<>());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(this));
    }
}
