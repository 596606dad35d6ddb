/*
 * Sends one NPC's basic vision and attack settings from server to client. The codec writes the
 * entity id, then three floats, two doubles and three ints, and decode reads them back in that
 * same order. handle passes the decoded payload and its context to the client editor, deferred
 * through the context's work queue.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.ui.npc.NpcBasicEditorClient
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 基础设置值刷新包。
 */
data class S2CRefreshNpcBasicSettingsPayload(
    val entityId: Int,
    val visionFov: Float,
    val visionRange: Float,
    val attackDamage: Float,
    val meleeRange: Double,
    val attackDistance: Double,
    val baseMeleeInterval: Int,
    val replanBackoffTicks: Int,
    val attackCooldownTicks: Int,
) : CustomPacketPayload {

    /**
     * Returns the shared TYPE so the payload registry can match this payload to its codec and
     * handler.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The id built from namespace and path must be the same on client and server, or the
         * payload cannot be routed.
         */
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<S2CRefreshNpcBasicSettingsPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/refresh_basic")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CRefreshNpcBasicSettingsPayload> =
            object : StreamCodec<ByteBuf, S2CRefreshNpcBasicSettingsPayload> {
                // The write order here is the wire format. VAR_INT uses fewer bytes for small
                // values, so small tick counts stay short. Any new field must be added to both
                // encode and decode at the same position.
                override fun encode(buf: ByteBuf, value: S2CRefreshNpcBasicSettingsPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    ByteBufCodecs.FLOAT.encode(buf, value.visionFov)
                    ByteBufCodecs.FLOAT.encode(buf, value.visionRange)
                    ByteBufCodecs.FLOAT.encode(buf, value.attackDamage)
                    ByteBufCodecs.DOUBLE.encode(buf, value.meleeRange)
                    ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
                    ByteBufCodecs.VAR_INT.encode(buf, value.baseMeleeInterval)
                    ByteBufCodecs.VAR_INT.encode(buf, value.replanBackoffTicks)
                    ByteBufCodecs.VAR_INT.encode(buf, value.attackCooldownTicks)
                }

                // The constructor arguments are positional, so each read must follow the encode
                // order. A swapped pair of FLOAT or DOUBLE reads would still decode, but into the
                // wrong fields.
                override fun decode(buf: ByteBuf): S2CRefreshNpcBasicSettingsPayload = S2CRefreshNpcBasicSettingsPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                )
            }

        @JvmStatic
        fun handle(payload: S2CRefreshNpcBasicSettingsPayload, context: IPayloadContext) {
            // Moves the apply off the network thread that calls handle and onto the game's main
            // thread.
            context.enqueueWork {
                NpcBasicEditorClient.applyBasicSettingsSnapshot(payload, context)
            }
        }
    }
}
