/*
 * Stand-in for Minecraft's DamageSource: a damage type with the causing and the direct entity.
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private static final ResourceLocation DAMAGE_TYPE_REGISTRY = new ResourceLocation("minecraft", "damage_type");

    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** A source of the damage type with this id, such as "minecraft:lava" with message id "lava". */
    public static DamageSource of(ResourceLocation typeId, String msgId, Entity directEntity, Entity causingEntity) {
        return new DamageSource(new Holder<>(new ResourceKey<>(DAMAGE_TYPE_REGISTRY, typeId), new DamageType(msgId)),
                directEntity, causingEntity);
    }

    /** typeHolder */
    public Holder<DamageType> m_269150_() {
        return type;
    }

    /** getEntity: the entity that caused the damage. */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** getDirectEntity: the entity that dealt it, such as a projectile. */
    public Entity m_7640_() {
        return directEntity;
    }

    /** getMsgId */
    public String m_19385_() {
        return type.value().msgId();
    }
}
