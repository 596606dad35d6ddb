/*
 * Carries an entity-targeted slot playback request from the server to clients over a custom
 * payload channel. `send` builds the payload from an entity and a request and routes it either to
 * every player in the server level or to the players tracking the entity plus the entity itself.
 * The stream codec writes the request fields in a fixed order, puts the optional event payload
 * behind a presence flag, and writes the resolved segment animations sorted by segment UUID. On
 * the client, the handler finds the entity by numeric id, checks its UUID, and then either
 * confirms the local player's predicted request or passes the request to remote acceptance.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.playback.NativeSkillPlayback
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.action.trigger.input.ActionInputPredictionRuntime
import cn.velvatec.animation.AnimationEntityAnimatable
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import java.util.UUID

/**
 * Both the numeric id and the UUID travel so the client can reject a numeric id that now belongs
 * to a different entity.
 */
data class ActionSlotPlaybackRequestSyncPayload(
    val entityId: Int,
    val entityUuid: UUID,
    val request: ActionSlotPlaybackRequest,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<ActionSlotPlaybackRequestSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe", "action_slot_playback_request")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionSlotPlaybackRequestSyncPayload> = StreamCodec.of(
            { buffer, payload ->
                buffer.writeVarInt(payload.entityId)
                buffer.writeUUID(payload.entityUuid)
                // The decoder reads these fields in exactly this order, so any change on one side
                // must be mirrored on the other.
                buffer.writeUtf(payload.request.requestId)
                buffer.writeUtf(payload.request.actionId)
                buffer.writeUtf(payload.request.packId)
                buffer.writeUtf(payload.request.slotId)
                buffer.writeLong(payload.request.sequence)
                buffer.writeUtf(payload.request.startingSectionName)
                buffer.writeBoolean(payload.request.syncBeforePlayback)
                val eventPayload = payload.request.eventPayload
                // The decoder reads this flag first and only then parses the event section.
                buffer.writeBoolean(eventPayload != null)
                if (eventPayload != null) {
                    buffer.writeUtf(eventPayload.eventId, 64)
                    // A nested presence flag precedes the optional source UUID, matching the
                    // conditional read in the decoder.
                    buffer.writeBoolean(eventPayload.sourceEntityUuid != null); eventPayload.sourceEntityUuid?.let(buffer::writeUUID)
                    buffer.writeVarInt(eventPayload.fields.size)
                    eventPayload.fields.forEach { (k, v) -> buffer.writeUtf(k, 128); buffer.writeUtf(v, 2048) }
                }
                // The 256 cap matches the bound the decoder enforces on segmentCount.
                require(payload.request.resolvedSegmentAnimations.size <= 256) { "resolved_segments_too_many" }
                buffer.writeVarInt(payload.request.resolvedSegmentAnimations.size)
                // Sorting by segment UUID makes equal maps produce identical bytes regardless of
                // the map's iteration order.
                payload.request.resolvedSegmentAnimations.entries.sortedBy { it.key }.forEach { (segmentId, animationName) ->
                    require(animationName.isNotBlank()) { "resolved_animation_empty" }
                    // Names must already be trimmed here, while the decoder trims again, so a
                    // padded name is rejected on send rather than silently changed.
                    require(animationName == animationName.trim()) { "resolved_animation_not_normalized" }
                    require(animationName.length <= 256) { "resolved_animation_too_long" }
                    buffer.writeUUID(segmentId)
                    buffer.writeUtf(animationName, 256)
                }
            },
            { buffer ->
                val entityId = buffer.readVarInt()
                val entityUuid = buffer.readUUID()
                val requestId = buffer.readUtf()
                val actionId = buffer.readUtf()
                val packId = buffer.readUtf()
                val slotId = buffer.readUtf()
                val sequence = buffer.readLong()
                val startingSectionName = buffer.readUtf()
                val syncBeforePlayback = buffer.readBoolean()
                val eventPayload = if (buffer.readBoolean()) {
                    val eventId = buffer.readUtf(64)
                    val sourceEntityUuid = if (buffer.readBoolean()) buffer.readUUID() else null
                    val fieldCount = buffer.readVarInt()
                    // Any count outside 0..64 fails decoding; the built payload is then
                    // normalized, and a non-null validation error fails with that message.
                    require(fieldCount in 0..64) { "event_fields_too_many" }
                    ActionEventPayload(
                        eventId,
                        sourceEntityUuid,
                        buildMap { repeat(fieldCount) { put(buffer.readUtf(128), buffer.readUtf(2048)) } },
                    ).normalized().also { require(it.validationError() == null) { it.validationError() ?: "" } }
                } else null
                val segmentCount = buffer.readVarInt()
                require(segmentCount in 0..256) { "resolved_segments_too_many" }
                val values = mutableMapOf<UUID, String>()
                repeat(segmentCount) {
                    val segmentId = buffer.readUUID()
                    val animationName = buffer.readUtf(256).trim()
                    require(animationName.isNotEmpty()) { "resolved_animation_empty" }
                    // `put` returns the previous value, so a second entry with the same segment
                    // UUID makes it non-null and fails decoding.
                    require(values.put(segmentId, animationName) == null) { "resolved_segment_duplicate" }
                }
                ActionSlotPlaybackRequestSyncPayload(entityId, entityUuid, ActionSlotPlaybackRequest(requestId, actionId, packId, slotId, sequence, startingSectionName, eventPayload = eventPayload, resolvedSegmentAnimations = values, syncBeforePlayback = syncBeforePlayback))
            },
        )

        @JvmStatic
        fun handleInClient(payload: ActionSlotPlaybackRequestSyncPayload, context: IPayloadContext) {
            // Work is queued onto the main client thread so entity and controller access does not
            // run on the network thread.
            context.enqueueWork {
                // This yields null when no entity has the id or when the id belongs to an entity
                // with a different UUID.
                val entity = context.player().level().getEntity(payload.entityId)?.takeIf {
                    it.uuid == payload.entityUuid
                }
                val animatable = (entity as? AnimationEntityAnimatable<*>)
                // Prefers the native skill playback controller and falls back to the animatable's
                // graph controller; both may be absent.
                val controller = NativeSkillPlayback.ensure(entity) ?: animatable?.animController?.graphAnimationController
                // Requests flagged `syncBeforePlayback` are dropped without an entity; other
                // requests continue with a possibly null entity and controller.
                if (payload.request.syncBeforePlayback && entity == null) return@enqueueWork
                // For the local player's own request, an authoritative match confirms the earlier
                // prediction instead of starting playback again.
                if (entity == context.player() && ActionInputPredictionRuntime.consumeAuthoritative(context.player(), payload.request.requestId)) {
                    ActionPlaybackController.confirmPredictedRequest(context.player(), payload.request.requestId)
                    return@enqueueWork
                }
                // Acceptance is keyed by the sent UUID, not by the resolved entity.
                ActionSlotPlaybackRequests.acceptRemote(payload.entityUuid, controller, payload.request)
            }
        }

        @JvmStatic
        fun send(
            entity: Entity,
            request: ActionSlotPlaybackRequest,
            broadcastBeforeRemoval: Boolean = false,
        ) {
            val payload = ActionSlotPlaybackRequestSyncPayload(entity.id, entity.uuid, request)
            val level = entity.level() as? ServerLevel
            // This branch reaches every player in the level regardless of tracking; if the level
            // is not a ServerLevel, the tracking path is used.
            if (broadcastBeforeRemoval && level != null) {
                for (player in level.players()) {
                    PacketDistributor.sendToPlayer(player, payload)
                }
            } else {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
            }
        }
    }
}
