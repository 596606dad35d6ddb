/*
 * Carries an arrow's shake duration from the server to clients as a custom network payload. The
 * server calls send, which puts the arrow's entity id and the tick count into a payload.
 * STREAM_CODEC writes these two values as var-ints and reads them back in the same order. On the
 * client, handleInClient finds the arrow by that id and lengthens its shake.
 */
package cn.velvatec.tools.blueprint.mgmc.runtime;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ArrowShakeNetworkPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<ArrowShakeNetworkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "arrow_shake"));
    public static final StreamCodec<FriendlyByteBuf, ArrowShakeNetworkPayload> STREAM_CODEC = new StreamCodec<>() {
        // Reads the fields in the order encode writes them: entity id first, then ticks. Changing
        // one side without the other would swap the values.
        @Override public @NotNull ArrowShakeNetworkPayload decode(@NotNull FriendlyByteBuf buffer) { return new ArrowShakeNetworkPayload(buffer.readVarInt(), buffer.readVarInt()); }
        @Override public void encode(@NotNull FriendlyByteBuf buffer, ArrowShakeNetworkPayload value) { buffer.writeVarInt(value.entityId()); buffer.writeVarInt(value.ticks()); }
    };

    public static void send(AbstractArrow arrow, int ticks) {
        // Only the server side sends, so a client-side call does nothing.
        if (arrow.level().isClientSide) return;
        // Negative tick counts are raised to zero before sending, so clients never get a negative
        // duration.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(arrow, new ArrowShakeNetworkPayload(arrow.getId(), Math.max(0, ticks)));
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleInClient(ArrowShakeNetworkPayload payload, IPayloadContext context) {
        // Defers the entity lookup and the field write to the work queue instead of running them
        // directly in the network handler.
        context.enqueueWork(() -> {
            Entity target = context.player().level().getEntity(payload.entityId());
            // Takes the larger of the current and received values, so a packet can lengthen a
            // shake but never shorten one already running.
            if (target instanceof AbstractArrow arrow) arrow.shakeTime = Math.max(arrow.shakeTime, payload.ticks());
        });
    }
}
