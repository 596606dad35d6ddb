/*
 * Carries edited basic settings for an entity (health, speed and attack distance) from client to
 * server. The codec encodes a VarInt id, two floats and a double in that order, and decode reads
 * them back the same way. handle queues the work onto the game thread and passes both the payload
 * and the context on to PlayerBasicEditorService.handle.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SUpdatePlayerBasicSettingsPayload(
    val entityId: Int,
    val health: Float,
    val speed: Float,
    val attackDistance: Double
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SUpdatePlayerBasicSettingsPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/update_basic")
        )
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SUpdatePlayerBasicSettingsPayload> = object : StreamCodec<ByteBuf, C2SUpdatePlayerBasicSettingsPayload> {
            override fun encode(buf: ByteBuf, value: C2SUpdatePlayerBasicSettingsPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                // attackDistance travels as an 8 byte double while health and speed are 4 byte
                // floats, so the order must stay the same in encode and decode.
                ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
            }

            override fun decode(buf: ByteBuf): C2SUpdatePlayerBasicSettingsPayload {
                return C2SUpdatePlayerBasicSettingsPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    health = ByteBufCodecs.FLOAT.decode(buf),
                    speed = ByteBufCodecs.FLOAT.decode(buf),
                    attackDistance = ByteBufCodecs.DOUBLE.decode(buf)
                )
            }
        }

        fun handle(payload: C2SUpdatePlayerBasicSettingsPayload, context: IPayloadContext) {
            context.enqueueWork {
                // No ServerPlayer cast and no reply happen here; the service gets the full context
                // along with the payload.
                PlayerBasicEditorService.handle(payload, context)
            }
        }
    }
}
