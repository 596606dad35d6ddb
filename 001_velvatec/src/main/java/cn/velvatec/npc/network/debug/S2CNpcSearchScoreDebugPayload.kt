/*
 * Sends the search score result for one entity from the server to the client, where it is passed
 * to the NPC search debug renderer for a limited number of ticks. The wire format puts a hasScore
 * flag first; the score, visible ray count and allowed flag follow only when it is true. Decode
 * fills absent values with NaN, 0 and false, and handle schedules the renderer update on the main
 * thread.
 */
package cn.velvatec.npc.network.debug

import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * score, visibleRayCount and allowed carry meaning only when hasScore is true; otherwise they are
 * neither sent nor read.
 */
data class S2CNpcSearchScoreDebugPayload(
    val entityId: Int,
    val ttlTicks: Int,
    val hasScore: Boolean,
    val score: Double,
    val visibleRayCount: Int,
    val allowed: Boolean
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcSearchScoreDebugPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "debug/search_score"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcSearchScoreDebugPayload> =
            object : StreamCodec<ByteBuf, S2CNpcSearchScoreDebugPayload> {
                override fun encode(buf: ByteBuf, value: S2CNpcSearchScoreDebugPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    ByteBufCodecs.VAR_INT.encode(buf, value.ttlTicks)
                    // The flag must come before the optional fields so decode knows whether to
                    // read them. With no score the payload is two varints and one byte. A score
                    // adds 8 bytes, a varint and another byte.
                    ByteBufCodecs.BOOL.encode(buf, value.hasScore)
                    // Score details are only written when a score is present
                    if (value.hasScore) {
                        ByteBufCodecs.DOUBLE.encode(buf, value.score)
                        ByteBufCodecs.VAR_INT.encode(buf, value.visibleRayCount)
                        ByteBufCodecs.BOOL.encode(buf, value.allowed)
                    }
                }

                override fun decode(buf: ByteBuf): S2CNpcSearchScoreDebugPayload {
                    val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                    // Zero or negative lifetimes are raised to 1 tick.
                    val ttlTicks = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(1)
                    val hasScore = ByteBufCodecs.BOOL.decode(buf)
                    // Fields not sent get fixed defaults: NaN score, zero visible rays, not
                    // allowed.
                    val score = if (hasScore) ByteBufCodecs.DOUBLE.decode(buf) else Double.NaN
                    val visibleRayCount = if (hasScore) ByteBufCodecs.VAR_INT.decode(buf) else 0
                    val allowed = if (hasScore) ByteBufCodecs.BOOL.decode(buf) else false
                    return S2CNpcSearchScoreDebugPayload(entityId, ttlTicks, hasScore, score, visibleRayCount, allowed)
                }
            }

        fun handle(payload: S2CNpcSearchScoreDebugPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcSearchDebugRenderer.pushScore(
                    entityId = payload.entityId,
                    ttlTicks = payload.ttlTicks,
                    score = if (payload.hasScore) payload.score else Double.NaN,
                    visibleRayCount = payload.visibleRayCount,
                    allowed = payload.allowed
                )
            }
        }
    }
}
