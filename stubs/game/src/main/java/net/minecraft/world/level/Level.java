/*
 * Stand-in for Minecraft's Level: its game time and the entities in it by UUID. Adding an entity
 * posts EntityJoinLevelEvent (a cancelled event keeps it out) and removing one posts
 * EntityLeaveLevelEvent.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    /** isClientSide */
    public final boolean f_46443_;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public long m_46467_() {
        return gameTime;
    }

    /** getPlayerByUUID */
    public Player m_46003_(UUID id) {
        return entities.get(id) instanceof Player player ? player : null;
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        // A UUID already present replaces its entity here; Minecraft refuses the duplicate and
        // returns false.
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }
}
