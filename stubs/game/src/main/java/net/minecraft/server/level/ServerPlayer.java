/*
 * Stand-in for Minecraft's ServerPlayer: a player on the server with a permission level.
 */
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.permissionLevel = permissionLevel;
    }

    @Override
    protected int getPermissionLevel() {
        return permissionLevel;
    }
}
