/*
 * Tells clients that a playback request on an entity was cancelled. The server-side send checks
 * the entity and request id, then pushes the payload to each player in that entity's level.
 * STREAM_CODEC encodes and decodes the three fields. On the client, the handler finds the entity
 * by network id and confirms it by UUID. It then passes the cancellation to
 * ActionSlotPlaybackRequests.cancelRemote and asks ActionPlaybackController to reject any
 * predicted copy of the request.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.animation.AnimationEntityAnimatable
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class ActionSlotPlaybackRequestCancelSyncPayload(
    val entityId: Int,
    val entityUuid: UUID,
    val requestId: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ActionSlotPlaybackRequestCancelSyncPayload> {
        return TYPE
    }

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionSlotPlaybackRequestCancelSyncPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe", "action_slot_playback_request_cancel")
            )

        /**
         * Writer and reader must keep the same field order (varint id, UUID, UTF string), or
         * decoding misreads every following field.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionSlotPlaybackRequestCancelSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeVarInt(payload.entityId)
                    buf.writeUUID(payload.entityUuid)
                    buf.writeUtf(payload.requestId)
                },
                { buf ->
                    ActionSlotPlaybackRequestCancelSyncPayload(
                        buf.readVarInt(),
                        buf.readUUID(),
                        buf.readUtf()
                    )
                }
            )

        @JvmStatic
        fun send(entity: Entity?, requestId: String) {
            // Nothing is sent for a null entity or one whose level is not a ServerLevel.
            val resolvedEntity = entity ?: return
            val serverLevel = resolvedEntity.level() as? ServerLevel ?: return
            // Blank ids are dropped: "  " trims to empty and returns, while " a1 " is sent as
            // "a1".
            val normalizedRequestId = requestId.trim()
            if (normalizedRequestId.isEmpty()) {
                return
            }

            val payload = ActionSlotPlaybackRequestCancelSyncPayload(
                resolvedEntity.id,
                resolvedEntity.uuid,
                normalizedRequestId
            )
            // Every player in that level receives it, whatever their distance from the entity.
            serverLevel.players().forEach { player ->
                PacketDistributor.sendToPlayer(player, payload)
            }
        }

        @JvmStatic
        fun handleInClient(payload: ActionSlotPlaybackRequestCancelSyncPayload, context: IPayloadContext) {
            // enqueueWork defers the body to the main game thread instead of running it on the
            // network thread.
            context.enqueueWork {
                // A network id can be reused by another entity, so a UUID mismatch leaves entity
                // null rather than acting on the wrong one.
                val entity = context.player().level().getEntity(payload.entityId)
                    ?.takeIf { it.uuid == payload.entityUuid }
                val controller = (entity as? AnimationEntityAnimatable<*>)
                    ?.animController
                    ?.graphAnimationController

                // Runs even when the entity or controller is missing, keyed by the payload's UUID.
                ActionSlotPlaybackRequests.cancelRemote(payload.entityUuid, controller, payload.requestId)
                // Rejecting the predicted request needs the live entity, so this step is skipped
                // when none was found.
                entity?.let { trackedEntity ->
                    ActionPlaybackController.rejectPredictedRequest(trackedEntity, payload.requestId)
                }
            }
        }
    }
}
