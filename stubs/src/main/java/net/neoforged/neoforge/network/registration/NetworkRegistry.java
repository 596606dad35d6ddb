// Stand-in for NeoForge (the host, not served here): the registered payload types, by id.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    static {
        // NeoForge's own payloads: a menu opened with extra data (its client handler opens the menu's screen).
        register(new Registration<>(net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload.TYPE,
            net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload.STREAM_CODEC,
            net.neoforged.neoforge.network.handlers.ClientPayloadHandler::handle, Phase.PLAY, Direction.TO_CLIENT, "1", false));
    }

    private NetworkRegistry() {}

    public enum Phase { CONFIGURATION, PLAY }

    public enum Direction { TO_CLIENT, TO_SERVER, BOTH }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
            IPayloadHandler<T> handler, Phase phase, Direction direction, String version, boolean optional) {}

    static synchronized void register(Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Duplicate payload type " + registration.type().id());
        }
    }

    public static synchronized Registration<?> get(ResourceLocation id) { return PAYLOADS.get(id); }

    /**
     * Hands a payload that arrived over the in-process connection to the handler registered for its type, on the
     * receiving side's game thread, with the receiving side's player ({@code player}: the sender's ServerPlayer on
     * the server, the LocalPlayer on the client). A reply goes back the other way.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, net.minecraft.world.entity.player.Player player) {
        Registration<?> registration = get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        boolean onServer = !player.level().isClientSide();
        // Over the wire: the receiver gets its own copy, read back through the payload's codec.
        StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> codec = (StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T>) registration.codec();
        net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), player.level().registryAccess());
        codec.encode(buffer, payload);
        T received = codec.decode(buffer);
        ((IPayloadHandler<T>) registration.handler()).handle(received, new net.neoforged.neoforge.network.handling.IPayloadContext() {
            @Override public net.minecraft.world.entity.player.Player player() { return player; }

            @Override public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable task) {
                return enqueueWork(() -> { task.run(); return null; });
            }

            @Override public <R> java.util.concurrent.CompletableFuture<R> enqueueWork(java.util.function.Supplier<R> task) {
                // Handlers already run on the game thread, where queued work runs at once.
                try {
                    return java.util.concurrent.CompletableFuture.completedFuture(task.get());
                } catch (RuntimeException e) {
                    return java.util.concurrent.CompletableFuture.failedFuture(e);
                }
            }

            @Override public void reply(CustomPacketPayload reply) {
                if (onServer) net.neoforged.neoforge.network.PacketDistributor.sendToPlayer((net.minecraft.server.level.ServerPlayer) player, reply);
                else net.neoforged.neoforge.network.PacketDistributor.sendToServer(reply);
            }

            @Override public void disconnect(net.minecraft.network.chat.Component reason) {}
        });
    }

    public static synchronized Map<ResourceLocation, Registration<?>> payloads() { return Collections.unmodifiableMap(new LinkedHashMap<>(PAYLOADS)); }
}
