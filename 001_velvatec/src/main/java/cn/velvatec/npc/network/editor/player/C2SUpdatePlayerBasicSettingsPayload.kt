/*
 * Carries a client's edit of one entity's health, speed and attack distance to the server. The
 * stream codec writes the entity id as a var-int, then two floats and a double. Decode reads them
 * back in that same order, so the two methods must change together. handle defers the service call
 * to the main thread.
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
        /**
         * type() returns this one shared instance, so every payload of this class reports the same
         * id.
         */
        val TYPE: CustomPacketPayload.Type<C2SUpdatePlayerBasicSettingsPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/update_basic")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SUpdatePlayerBasicSettingsPayload> = object :
            StreamCodec<ByteBuf, C2SUpdatePlayerBasicSettingsPayload> {
            override fun encode(buf: ByteBuf, value: C2SUpdatePlayerBasicSettingsPayload) {
                // A var-int takes seven bits per byte, so small ids are short: 300 needs nine bits
                // and takes two bytes.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
            }

            // Kotlin evaluates constructor arguments left to right, so the reads follow the encode
            // order of entityId, health, speed and attackDistance.
            override fun decode(buf: ByteBuf): C2SUpdatePlayerBasicSettingsPayload =
                C2SUpdatePlayerBasicSettingsPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf)
                )
        }

        fun handle(payload: C2SUpdatePlayerBasicSettingsPayload, context: IPayloadContext) {
            // enqueueWork moves the call off the network thread onto the main thread, where the
            // service can touch the entity.
            context.enqueueWork {
                PlayerBasicEditorService.handle(payload, context)
            }
        }
    }
}
