/*
 * Owns the mod's one Forge SimpleChannel and registers its two packets on it: the server-to-client
 * config snapshot, then the client-to-server multiplier update. A peer is accepted only when its
 * protocol string equals VERSION exactly. init must run before either packet is sent through
 * getChannel, and repeat calls return early.
 */
package org.test.innatebalance.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    private static final String VERSION = "9";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("innatebalance", "main"),
            () -> VERSION,
            NetworkHandler::versionMatches,
            NetworkHandler::versionMatches);
    private static boolean initialized;

    private NetworkHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Discriminators follow registration order (open packet 0, update packet 1), so reordering
        // these calls changes the ids.
        int index = 0;
        CHANNEL.registerMessage(index++, OpenConfigS2CPacket.class,
                OpenConfigS2CPacket::encode,
                OpenConfigS2CPacket::decode,
                OpenConfigS2CPacket::handle);
        CHANNEL.registerMessage(index,
                UpdateMultiplierC2SPacket.class,
                UpdateMultiplierC2SPacket::encode,
                UpdateMultiplierC2SPacket::decode,
                UpdateMultiplierC2SPacket::handle);
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }

    private static boolean versionMatches(String version) {
        return VERSION.equals(version);
    }
}
