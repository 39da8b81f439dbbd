/*
 * Stand-in for Forge's SimpleChannel: messages registered by discriminator, each sent as that
 * byte and its encoded body, decoded on the other side and handed to its handler with a context.
 * From the client, the sender is the connected player; to the client, there is none.
 */
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sent messages are decoded and handled at once on the calling thread, unlike Forge, where packets
 * travel over the connection and are received on a network thread.
 */
public class SimpleChannel {
    private record Message<MSG>(int index, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        if (index < 0 || index > 255 || byIndex.containsKey(index) || byType.containsKey(type)) {
            throw new IllegalArgumentException("Bad or repeated discriminator " + index + " for " + type.getName() + " on " + name);
        }
        Message<MSG> message = new Message<>(index, encoder, decoder, handler);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    public void checkVersions() {
        // Client and server are the same program here, so each side offers this channel's version.
        String offered = version.get();
        if (!clientAccepted.test(offered) || !serverAccepted.test(offered)) {
            throw new IllegalStateException("Channel " + name + " refused protocol version " + offered);
        }
    }

    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = NetworkRegistry.connected();
        if (sender == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        receive(encode(message), sender);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        FriendlyByteBuf buf = encode(message);
        // Only the local player has a client in the stand-in.
        if (target.player() != null && target.player() == NetworkRegistry.connected()) {
            receive(buf, null);
        }
    }

    /** The discriminator, then the body. */
    public <MSG> FriendlyByteBuf encode(MSG message) {
        @SuppressWarnings("unchecked")
        Message<MSG> registered = (Message<MSG>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(registered.index());
        registered.encoder().accept(message, buf);
        return buf;
    }

    private void receive(FriendlyByteBuf buf, ServerPlayer sender) {
        int index = buf.readUnsignedByte();
        Message<?> registered = byIndex.get(index);
        if (registered == null) {
            throw new IllegalArgumentException("Unknown discriminator " + index + " on " + name);
        }
        handle(registered, buf, new NetworkEvent.Context(sender));
    }

    private static <MSG> void handle(Message<MSG> registered, FriendlyByteBuf buf, NetworkEvent.Context context) {
        MSG message = registered.decoder().apply(buf);
        registered.handler().accept(message, () -> context);
    }
}
