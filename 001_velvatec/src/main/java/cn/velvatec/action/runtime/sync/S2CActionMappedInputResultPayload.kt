/*
 * Carries the server's verdict on a client's mapped-input request back to that client. On the
 * server, sendExecutionRejected builds a REJECTED payload and sends it. On the client, handle
 * settles the matching input prediction and, if the prediction was rejected, rolls back its
 * predicted playback. The stream codec defines the wire form that both sides use.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.trigger.input.ActionInputPredictionRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * requestId is the key that links this result to the client's prediction and playback.
 * clientSequence and reason are only logged on the client.
 */
internal data class S2CActionMappedInputResultPayload(
    val requestId: String,
    val clientSequence: Long,
    val outcome: ActionMappedInputServerOutcome,
    val reason: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CActionMappedInputResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "action/mapped_input_result"))

        /**
         * The writer and reader must keep the same field order: UTF requestId, var-long sequence,
         * var-int outcome ordinal, UTF reason. The outcome travels as its ordinal, so reordering
         * the enum constants changes what a sent value means.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CActionMappedInputResultPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeUtf(payload.requestId)
                buf.writeVarLong(payload.clientSequence)
                buf.writeVarInt(payload.outcome.ordinal)
                buf.writeUtf(payload.reason)
            },
            { buf ->
                val requestId = buf.readUtf()
                val clientSequence = buf.readVarLong()
                // An unknown ordinal is treated as a rejection.
                val outcome = ActionMappedInputServerOutcome.values()
                    .getOrElse(buf.readVarInt()) { ActionMappedInputServerOutcome.REJECTED }
                val reason = buf.readUtf()
                S2CActionMappedInputResultPayload(requestId, clientSequence, outcome, reason)
            },
        )

        fun handle(payload: S2CActionMappedInputResultPayload, context: IPayloadContext) {
            // enqueueWork schedules the body on the main thread, so the prediction and playback
            // updates run there.
            context.enqueueWork {
                val player = context.player()
                // resolve is told only whether the action was submitted, and its Boolean result is
                // treated as "prediction rejected".
                val predictionRejected = ActionInputPredictionRuntime.resolve(
                    owner = player,
                    requestId = payload.requestId,
                    actionSubmitted = payload.outcome == ActionMappedInputServerOutcome.ACTION_SUBMITTED,
                )
                // The && short-circuits, so rollback is only tried after a rejection. For example,
                // if resolve returns false, rejectPredictedRequest is never called and
                // predictionRolledBack stays false.
                val predictionRolledBack = predictionRejected &&
                    ActionPlaybackController.rejectPredictedRequest(player, payload.requestId)
                // Both checks come first, so the log call is skipped entirely when tracing or info
                // logging is off.
                if (DbeRuntimeDiagnostics.actionTraceEnabled() && DbeNpc.LOGGER.isInfoEnabled) {
                    DbeNpc.LOGGER.info(
                        "[ActionInputTrace] stage=client_result client_sequence={} request={} outcome={} prediction_rejected={} prediction_rolled_back={} reason={}",
                        payload.clientSequence,
                        payload.requestId,
                        payload.outcome,
                        predictionRejected,
                        predictionRolledBack,
                        payload.reason,
                    )
                }
            }
        }

        /**
         * Returns false without sending anything when the owner is not a ServerPlayer or the
         * request id lacks the "input-route:client:" prefix.
         */
        fun sendExecutionRejected(owner: Any?, request: ActionSlotPlaybackRequest, reason: String): Boolean {
            val player = owner as? ServerPlayer ?: return false
            if (!request.requestId.startsWith("input-route:client:")) return false
            PacketDistributor.sendToPlayer(
                player,
                S2CActionMappedInputResultPayload(
                    requestId = request.requestId,
                    clientSequence = request.sequence,
                    outcome = ActionMappedInputServerOutcome.REJECTED,
                    reason = reason,
                ),
            )
            if (DbeRuntimeDiagnostics.actionTraceEnabled() && DbeNpc.LOGGER.isInfoEnabled) {
                DbeNpc.LOGGER.info(
                    "[ActionInputTrace] stage=server_final_result entity={} request={} sequence={} outcome={} reason={}",
                    player.stringUUID,
                    request.requestId,
                    request.sequence,
                    ActionMappedInputServerOutcome.REJECTED,
                    reason,
                )
            }
            // A true result tells the caller that the client was sent the rejection.
            return true
        }
    }
}
