/*
 * Carries a client-to-server request to change the basic editor settings of the NPC named by
 * entityId. STREAM_CODEC writes the twelve fields in a fixed order and reads them back in that
 * same order. The buffer holds no field tags, so decode and encode must stay in step. handle hands
 * the payload and its context to NpcBasicEditorService through enqueueWork, and TYPE is the id
 * that ties this payload to its codec and handler.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SUpdateNpcBasicSettingsPayload(
    val entityId: Int,
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val collisionWidth: Float,
    val collisionHeight: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val attackDistance: Double
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE so the network layer can match an incoming payload to STREAM_CODEC
     * and handle.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Resolves to dbe_npc:editor/update_basic, and both sides must register the same id for
         * the packet to be routed.
         */
        val TYPE: CustomPacketPayload.Type<C2SUpdateNpcBasicSettingsPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/update_basic")
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SUpdateNpcBasicSettingsPayload> =
            object : StreamCodec<ByteBuf, C2SUpdateNpcBasicSettingsPayload> {
                override fun decode(buf: ByteBuf): C2SUpdateNpcBasicSettingsPayload {
                    // VAR_INT takes one byte for values 0 to 127, but any negative int costs five
                    // bytes.
                    val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                    val name = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val health = ByteBufCodecs.FLOAT.decode(buf)
                    val visionFov = ByteBufCodecs.FLOAT.decode(buf)
                    val visionRange = ByteBufCodecs.FLOAT.decode(buf)
                    val speed = ByteBufCodecs.FLOAT.decode(buf)
                    val collisionWidth = ByteBufCodecs.FLOAT.decode(buf)
                    val collisionHeight = ByteBufCodecs.FLOAT.decode(buf)
                    val attackDamage = ByteBufCodecs.FLOAT.decode(buf)
                    // attackInterval is the only field besides entityId sent as VAR_INT, so it
                    // stays an Int on the wire.
                    val attackInterval = ByteBufCodecs.VAR_INT.decode(buf)
                    val attackRange = ByteBufCodecs.FLOAT.decode(buf)
                    // attackDistance is the only eight-byte DOUBLE, while the other decimals are
                    // four-byte floats.
                    val attackDistance = ByteBufCodecs.DOUBLE.decode(buf)

                    return C2SUpdateNpcBasicSettingsPayload(
                        entityId = entityId,
                        name = name,
                        health = health,
                        visionFov = visionFov,
                        visionRange = visionRange,
                        speed = speed,
                        collisionWidth = collisionWidth,
                        collisionHeight = collisionHeight,
                        attackDamage = attackDamage,
                        attackInterval = attackInterval,
                        attackRange = attackRange,
                        attackDistance = attackDistance
                    )
                }

                override fun encode(
                    buf: ByteBuf,
                    value: C2SUpdateNpcBasicSettingsPayload
                ) {
                    // Must mirror decode field for field, because swapping two FLOAT writes raises
                    // no error but silently swaps their values on read.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.name)
                    ByteBufCodecs.FLOAT.encode(buf, value.health)
                    ByteBufCodecs.FLOAT.encode(buf, value.visionFov)
                    ByteBufCodecs.FLOAT.encode(buf, value.visionRange)
                    ByteBufCodecs.FLOAT.encode(buf, value.speed)
                    ByteBufCodecs.FLOAT.encode(buf, value.collisionWidth)
                    ByteBufCodecs.FLOAT.encode(buf, value.collisionHeight)
                    ByteBufCodecs.FLOAT.encode(buf, value.attackDamage)
                    ByteBufCodecs.VAR_INT.encode(buf, value.attackInterval)
                    ByteBufCodecs.FLOAT.encode(buf, value.attackRange)
                    ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
                }
            }

        /**
         * Defers the service call with enqueueWork instead of running it where the packet arrives,
         * so the edit is applied as queued game-thread work.
         */
        fun handle(payload: C2SUpdateNpcBasicSettingsPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcBasicEditorService.handle(payload, context)
            }
        }
    }
}
