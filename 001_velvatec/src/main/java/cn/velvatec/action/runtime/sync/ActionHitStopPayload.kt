/*
 * Defines a network payload that asks the handling side to slow an entity by a hit-stop speed
 * multiplier for a duration in seconds. STREAM_CODEC writes the entity id as a varint, then its
 * UUID and two doubles, and reads them back in the same order. handle defers its work through
 * enqueueWork and looks the entity up by id in the handling player's level. It drops the packet
 * when the id is unknown or now maps to another UUID; otherwise it hands the multiplier and
 * duration to ActionHitStopRuntime.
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
    val durationSeconds: Double
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The namespace and path in TYPE identify this payload's channel on the wire.
         */
        @JvmField
        val TYPE: CustomPacketPayload.Type<ActionHitStopPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "action_hit_stop")
        )

        @JvmField
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionHitStopPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                // The buffer carries no field tags, so this write order must match the read order
                // below.
                buf.writeUUID(payload.entityUuid)
                buf.writeDouble(payload.speedMultiplier)
                buf.writeDouble(payload.durationSeconds)
            },
            { buf ->
                val entityId = buf.readVarInt()
                val entityUuid = buf.readUUID()
                val speedMultiplier = buf.readDouble()
                val durationSeconds = buf.readDouble()
                ActionHitStopPayload(entityId, entityUuid, speedMultiplier, durationSeconds)
            }
        )

        @JvmStatic
        fun handle(payload: ActionHitStopPayload, context: IPayloadContext) {
            context.enqueueWork {
                val level = context.player().level()
                val entity = level.getEntity(payload.entityId) ?: return@enqueueWork
                // Ignore the packet if the id now belongs to a different entity
                if (entity.uuid != payload.entityUuid) {
                    return@enqueueWork
                }
                ActionHitStopRuntime.apply(
                    entity,
                    payload.speedMultiplier,
                    payload.durationSeconds
                )
            }
        }
    }
}
