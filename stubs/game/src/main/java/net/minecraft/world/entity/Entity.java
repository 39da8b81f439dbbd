/*
 * Stand-in for Minecraft's Entity with Forge's capabilities: an id, a level, a position, a type,
 * movement flags and the capabilities that mods attached while it was made. Members the mod calls
 * carry their SRG names; the others are the stand-in's own.
 */
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity implements ICapabilityProvider {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private final Level level;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities;
    private double x, y, z;
    protected boolean shiftKeyDown, sprinting, onGround = true;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilities = new LinkedHashMap<>(event.getCapabilities());
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    protected int getPermissionLevel() {
        return 0;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    /** tick: what the entity does each game tick. */
    public void m_8119_() {
    }

    /** hurt: only living entities take damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** discard: leaves its level. */
    public void m_146870_() {
        level.removeEntity(this);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> value = provider.getCapability(cap, side);
            if (value.isPresent()) {
                return value;
            }
        }
        return LazyOptional.empty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " " + uuid + "]";
    }
}
