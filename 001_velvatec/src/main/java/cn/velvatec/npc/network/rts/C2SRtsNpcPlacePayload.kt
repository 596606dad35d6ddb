/*
 * Carries one NPC placement request from the client to the server: the template id, the camera
 * origin and ray, a yaw, optional edited settings, a request id and the pack id. STREAM_CODEC
 * writes the fields in a fixed order and decode reads them in that same order. The optional
 * settings go over the wire as a presence flag followed by their own codec only when present.
 * handle queues the work onto the game thread and passes the request to
 * RtsNpcPlacementService.place only for a server player.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.integration.rts.server.RtsNpcPlacementService
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to place an NPC from a template (or "__new_npc__" for a blank one) where
 * the RTS camera ray hits; the server recomputes the spot from the ray and answers with
 * [S2CRtsNpcPlaceResultPayload].
 */
data class C2SRtsNpcPlacePayload(
    val templateId: String,
    val originX: Double,
    val originY: Double,
    val originZ: Double,
    val rayX: Double,
    val rayY: Double,
    val rayZ: Double,
    val yaw: Float,
    val settingsOverride: NpcEditableSettingsPayload?,
    val requestId: Long,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRtsNpcPlacePayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/place_npc")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRtsNpcPlacePayload> = object : StreamCodec<ByteBuf, C2SRtsNpcPlacePayload> {
            override fun encode(buf: ByteBuf, value: C2SRtsNpcPlacePayload) {
                // The template id is length-bounded at 1024 here, and decode uses the same bound;
                // the two limits must stay equal.
                encodeBoundedString(buf, value.templateId, 1024)
                buf.writeDouble(value.originX)
                buf.writeDouble(value.originY)
                buf.writeDouble(value.originZ)
                buf.writeDouble(value.rayX)
                buf.writeDouble(value.rayY)
                buf.writeDouble(value.rayZ)
                buf.writeFloat(value.yaw)
                // The flag comes first so the reader knows whether a settings block follows; with
                // a null override only this one false byte is written.
                ByteBufCodecs.BOOL.encode(buf, value.settingsOverride != null)
                value.settingsOverride?.let { NpcEditableSettingsPayload.STREAM_CODEC.encode(buf, it) }
                // The request id follows the optional block, so its position depends on whether
                // settings were present.
                buf.writeLong(value.requestId)
                // The pack id is always written, even when it holds its Kotlin default "default",
                // so the receiver never relies on that default.
                encodeBoundedString(buf, value.packId, 1024)
            }

            override fun decode(buf: ByteBuf): C2SRtsNpcPlacePayload = C2SRtsNpcPlacePayload(
                templateId = decodeBoundedString(buf, 1024),
                originX = buf.readDouble(),
                originY = buf.readDouble(),
                originZ = buf.readDouble(),
                rayX = buf.readDouble(),
                rayY = buf.readDouble(),
                rayZ = buf.readDouble(),
                yaw = buf.readFloat(),
                settingsOverride = if (ByteBufCodecs.BOOL.decode(buf)) NpcEditableSettingsPayload.STREAM_CODEC.decode(buf) else null,
                requestId = buf.readLong(),
                packId = decodeBoundedString(buf, 1024),
            )
        }

        /**
         * The handler runs off the game thread; the placement is queued onto it, and a sender that
         * is not a ServerPlayer is ignored.
         */
        fun handle(payload: C2SRtsNpcPlacePayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                RtsNpcPlacementService.place(player, payload)
            }
        }
    }
}
