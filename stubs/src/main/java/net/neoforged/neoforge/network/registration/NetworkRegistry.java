// Stand-in for NeoForge (the host, not served here): the registered payload types, by id, and the in-process
// connection that carries payloads to their handlers: each side handles what reached it at its next tick.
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

    /**
     * Version and optional are only stored and never compared, while NeoForge checks them on
     * connecting and refuses a required payload whose versions differ.
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
            IPayloadHandler<T> handler, Phase phase, Direction direction, String version, boolean optional) {}

    static synchronized void register(Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Duplicate payload type " + registration.type().id());
        }
    }

    public static synchronized Registration<?> get(ResourceLocation id) { return PAYLOADS.get(id); }

    /** The payloads on their way over the in-process connection, by receiving side (to the server, to the client). */
    private static final java.util.Queue<Runnable> TO_SERVER = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static final java.util.Queue<Runnable> TO_CLIENT = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Sends a play payload over the in-process connection: the receiving side hands it to the handler registered for
     * its type at its next tick ({@link #handleReceived}), on its game thread, with its player ({@code player}: the
     * sender's ServerPlayer on the server, the LocalPlayer on the client). A reply goes back the other way.
     */
    public static void deliver(CustomPacketPayload payload, net.minecraft.world.entity.player.Player player) {
        send(payload, !player.level().isClientSide(), player, player.level().registryAccess(), null);
    }

    /**
     * Sends a payload of the configuration phase, before the player joins: there is no player yet, and a handler's
     * {@code finishCurrentTask} goes to {@code finished}.
     */
    public static void deliverConfiguration(CustomPacketPayload payload, boolean toServer,
            java.util.function.Consumer<net.minecraft.server.network.ConfigurationTask.Type> finished) {
        send(payload, toServer, null, net.minecraft.core.RegistryAccess.BUILTIN, finished);
    }

    /** The receiving side's part of its tick: the payloads that had arrived when it began, in the order sent. */
    public static void handleReceived(boolean onServer) {
        java.util.Queue<Runnable> queue = onServer ? TO_SERVER : TO_CLIENT;
        for (int pending = queue.size(); pending > 0; pending--) queue.remove().run();
    }

    /** Whether a payload is still on its way to either side. */
    public static boolean anyOnTheWay() { return !TO_SERVER.isEmpty() || !TO_CLIENT.isEmpty(); }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(T payload, boolean toServer, net.minecraft.world.entity.player.Player player,
            net.minecraft.core.RegistryAccess registries, java.util.function.Consumer<net.minecraft.server.network.ConfigurationTask.Type> finished) {
        // Phase and direction are not checked here; NeoForge refuses to send a payload its
        // registration does not allow that way.
        Registration<?> registration = get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        // Over the wire: the sender writes it through its codec now, and the receiver reads its own copy back.
        StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> codec = (StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T>) registration.codec();
        net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registries);
        codec.encode(buffer, payload);
        (toServer ? TO_SERVER : TO_CLIENT).add(() -> ((IPayloadHandler<T>) registration.handler()).handle(codec.decode(buffer), new net.neoforged.neoforge.network.handling.IPayloadContext() {
            @Override public net.minecraft.world.entity.player.Player player() {
                if (player == null) throw new UnsupportedOperationException("No player in the configuration phase");
                return player;
            }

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
                if (finished != null) deliverConfiguration(reply, !toServer, finished);
                else if (toServer) net.neoforged.neoforge.network.PacketDistributor.sendToPlayer((net.minecraft.server.level.ServerPlayer) player, reply);
                else net.neoforged.neoforge.network.PacketDistributor.sendToServer(reply);
            }

            // Does nothing here, unlike NeoForge's context, which closes the connection with the
            // reason.
            @Override public void disconnect(net.minecraft.network.chat.Component reason) {}

            @Override public void finishCurrentTask(net.minecraft.server.network.ConfigurationTask.Type type) {
                if (finished != null) finished.accept(type);
            }
        }));
    }

    public static synchronized Map<ResourceLocation, Registration<?>> payloads() { return Collections.unmodifiableMap(new LinkedHashMap<>(PAYLOADS)); }
}
