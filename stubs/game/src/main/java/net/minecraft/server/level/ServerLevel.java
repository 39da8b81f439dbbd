/*
 * Stand-in for Minecraft's ServerLevel: the server's world. Each tick advances the game time, ticks
 * every other entity and posts each player's tick, START then END; a player who leaves is logged
 * out first.
 */
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return getEntities().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public void tick() {
        gameTime++;
        getEntities().stream().filter(entity -> !(entity instanceof ServerPlayer)).forEach(Entity::m_8119_);
        for (ServerPlayer player : m_6907_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
    }

    public void logOut(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        removeEntity(player);
    }
}
