// Stand-in for NeoForge (the host, not served here): what a payload handler knows of the delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player the payload came from (on the server) or the local player (on the client). */
    Player player();

    /** Runs the work on the game thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    /** Marks a configuration task as done, so the connection goes on to the next one (in the configuration phase). */
    default void finishCurrentTask(net.minecraft.server.network.ConfigurationTask.Type type) {}
}
