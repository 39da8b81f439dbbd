/*
 * Stand-in for Minecraft's BuiltInRegistries: the entity type registry only.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();

    private BuiltInRegistries() {
    }
}
