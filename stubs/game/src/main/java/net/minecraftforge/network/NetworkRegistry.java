/*
 * Stand-in for Forge's NetworkRegistry: makes channels, and when the client connects checks that
 * each side accepts the other's protocol version of every channel. The one connected client is
 * the local player's.
 */
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
    private static ServerPlayer connected;

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    /** The client of this player connects; a refused channel version refuses the connection. */
    public static void connect(ServerPlayer player) {
        for (SimpleChannel channel : CHANNELS) {
            channel.checkVersions();
        }
        connected = player;
    }

    public static ServerPlayer connected() {
        return connected;
    }
}
