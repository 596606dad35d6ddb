/*
 * Carries a hit-stop request for one entity: its network id and UUID, a speed multiplier and a
 * duration in seconds. STREAM_CODEC turns these four fields into bytes and back, and handle
 * applies them on the receiving side through ActionHitStopRuntime.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.timeline.ActionHitStopRuntime
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class ActionHitStopPayload(
    val entityId: Int,
    val entityUuid: UUID,
    val speedMultiplier: Double,
    val durationSeconds: Double,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: CustomPacketPayload.Type<ActionHitStopPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "action_hit_stop"))

        @JvmField
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionHitStopPayload> = StreamCodec.of(
            { buffer, payload ->
                buffer.writeVarInt(payload.entityId)
                // The decoder reads the fields in this same order (varint id, UUID, speed,
                // duration), so the two lambdas must change together.
                buffer.writeUUID(payload.entityUuid)
                buffer.writeDouble(payload.speedMultiplier)
                buffer.writeDouble(payload.durationSeconds)
            },
            { buffer ->
                ActionHitStopPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readDouble(), buffer.readDouble())
            },
        )

        @JvmStatic
        fun handle(payload: ActionHitStopPayload, context: IPayloadContext) {
            // The lookup and apply are queued as main-thread work instead of running on the
            // network thread.
            context.enqueueWork {
                val entity = context.player().level().getEntity(payload.entityId)
                // The UUID check drops the request when the entity is absent from the player's
                // level or its network id now belongs to a different entity.
                if (entity != null && entity.uuid == payload.entityUuid) {
                    ActionHitStopRuntime.apply(entity, payload.speedMultiplier, payload.durationSeconds)
                }
            }
        }
    }
}
