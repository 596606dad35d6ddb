/*
 * Defines the client-to-server payload that carries a mapped input tag, a client sequence number
 * and a request id, together with its wire codec and its server handler. The handler queues work
 * on the server thread and validates in order: the request id, the tag's format, its registration,
 * its mapping status and finally its sequence. Sequences are checked against one gate held in the
 * companion, shared by all players and payloads. Each payload from a ServerPlayer gets exactly one
 * result reply: a rejection reason from validation, or the router's decision reduced to three
 * outcomes.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequestIdentity
import cn.velvatec.action.trigger.input.ActionInputRouter
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Fields hold raw client values with no bounds applied at decode time, so handle must check every
 * field before use.
 */
data class C2SActionMappedInputPayload(
    val inputTag: String,
    val clientSequence: Long,
    val requestId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SActionMappedInputPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "action/mapped_input"),
            )

        /**
         * Fields go on the wire in the order inputTag, clientSequence, requestId. Both ends decode
         * positionally, so reordering these pairs breaks every packet.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SActionMappedInputPayload> = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            C2SActionMappedInputPayload::inputTag,
            ByteBufCodecs.VAR_LONG,
            C2SActionMappedInputPayload::clientSequence,
            ByteBufCodecs.STRING_UTF8,
            C2SActionMappedInputPayload::requestId,
            ::C2SActionMappedInputPayload,
        )

        /**
         * The gate's state persists across packets because it lives in the companion; a false
         * result from it is reported as stale_sequence.
         */
        private val sequenceGate = ActionMappedInputSequenceGate<ServerPlayer>()

        fun handle(payload: C2SActionMappedInputPayload, context: IPayloadContext) {
            // 关键流程：服务端只接受运行时输出标签并统一交给 ActionInputRouter。
            context.enqueueWork {
                // Any other sender type drops the payload with no log and no reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (DbeRuntimeDiagnostics.actionTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled) {
                    DbeNpc.LOGGER.debug(
                        "[ActionInputTrace] stage=server_receive entity={} client_sequence={} raw_input={} request={} game_tick={}",
                        player.stringUUID,
                        payload.clientSequence,
                        payload.inputTag,
                        payload.requestId,
                        player.level().gameTime,
                    )
                }
                // The trimmed id is used from here on, in both the request identity and the reply.
                // For example, an id of three spaces trims to empty and is rejected, and so is a
                // 300-character id.
                val requestId = payload.requestId.trim()
                if (requestId.isEmpty() || requestId.length > 256) {
                    logRejected(player, payload, "invalid_request_id")
                    return@enqueueWork
                }
                // The sequence gate is consulted only after every tag check passes, so a payload
                // rejected for its tag never reaches the gate.
                val inputTag = GameplayTagNameRules.clean(payload.inputTag)
                if (!GameplayTagNameRules.isValid(inputTag)) {
                    logRejected(player, payload, "invalid_tag")
                    return@enqueueWork
                }
                // From here on, the registry, the mapping runtime and the router all see the
                // resolved tag, not the cleaned name.
                val resolved = GameplayTagRegistry.resolve(inputTag)
                if (!GameplayTagRegistry.contains(resolved)) {
                    logRejected(player, payload, "unregistered_tag")
                    return@enqueueWork
                }
                if (!InputMappingRuntime.acceptsOutputTag(resolved)) {
                    logRejected(player, payload, "unmapped_tag")
                    return@enqueueWork
                }
                if (!acceptSequence(player, payload.clientSequence)) {
                    logRejected(player, payload, "stale_sequence")
                    return@enqueueWork
                }

                // The game tick is read from the player's level at routing time. The request
                // identity pairs the trimmed id with the client sequence.
                val result = ActionInputRouter.handle(
                    owner = player,
                    inputTag = resolved,
                    clientSequence = payload.clientSequence,
                    gameTick = player.level().gameTime,
                    requestIdentity = ActionSlotPlaybackRequestIdentity(requestId, payload.clientSequence),
                )
                // The when is exhaustive over the decision enum, so adding a constant forces a
                // choice here. NO_ROUTE and REJECTED both become REJECTED, and the client can only
                // tell them apart through result.reason.
                val outcome = when (result.decision) {
                    ActionInputRoutingDecision.ACTION_SUBMITTED ->
                        ActionMappedInputServerOutcome.ACTION_SUBMITTED

                    ActionInputRoutingDecision.WINDOW_CONSUMED ->
                        ActionMappedInputServerOutcome.WINDOW_CONSUMED

                    ActionInputRoutingDecision.NO_ROUTE,
                    ActionInputRoutingDecision.REJECTED,
                    -> ActionMappedInputServerOutcome.REJECTED
                }
                PacketDistributor.sendToPlayer(
                    player,
                    S2CActionMappedInputResultPayload(
                        requestId = requestId,
                        clientSequence = payload.clientSequence,
                        outcome = outcome,
                        reason = result.reason,
                    ),
                )
                // This trace logs the resolved tag, while the receive and validate traces log the
                // raw client string.
                if (DbeRuntimeDiagnostics.actionTraceEnabled() && DbeNpc.LOGGER.isInfoEnabled) {
                    DbeNpc.LOGGER.info(
                        "[ActionInputTrace] stage=server_route entity={} client_sequence={} input={} outcome={} decision={} reason={} route={} target_action={} request={} game_tick={}",
                        player.stringUUID,
                        payload.clientSequence,
                        resolved,
                        outcome,
                        result.decision,
                        result.reason,
                        result.routeId,
                        result.actionId,
                        result.requestId,
                        player.level().gameTime,
                    )
                }
            }
        }

        /**
         * Sends a REJECTED result carrying the reason string, so the client sees each failure
         * rather than a silent drop. The id is trimmed again to match what accepted replies echo.
         * For invalid_request_id, the echoed id may therefore be empty or longer than 256
         * characters.
         */
        private fun logRejected(
            player: ServerPlayer,
            payload: C2SActionMappedInputPayload,
            reason: String,
        ) {
            if (DbeRuntimeDiagnostics.actionTraceEnabled() && DbeNpc.LOGGER.isWarnEnabled) {
                DbeNpc.LOGGER.warn(
                    "[ActionInputTrace] stage=server_validate entity={} client_sequence={} raw_input={} request={} decision=rejected reason={} game_tick={}",
                    player.stringUUID,
                    payload.clientSequence,
                    payload.inputTag,
                    payload.requestId,
                    reason,
                    player.level().gameTime,
                )
            }
            PacketDistributor.sendToPlayer(
                player,
                S2CActionMappedInputResultPayload(
                    requestId = payload.requestId.trim(),
                    clientSequence = payload.clientSequence,
                    outcome = ActionMappedInputServerOutcome.REJECTED,
                    reason = reason,
                ),
            )
        }

        /**
         * This one-line wrapper is the only caller of the gate in the handler.
         */
        private fun acceptSequence(player: ServerPlayer, sequence: Long): Boolean =
            sequenceGate.accept(player, sequence)
    }
}
