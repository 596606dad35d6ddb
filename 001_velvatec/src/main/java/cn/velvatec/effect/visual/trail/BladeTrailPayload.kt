/*
 * Carries a blade trail start or stop from server to client. STREAM_CODEC writes the fields in a
 * fixed order, and the reader must read them back in exactly that order. Strings are cut to the
 * same caps used for writing and reading. handleInClient queues the work, routes active payloads
 * to start and inactive ones to stop, and logs any failure.
 */
package cn.velvatec.effect.visual.trail

import cn.velvatec.DbeCore
import cn.velvatec.effect.DbeEffects
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class BladeTrailPayload(
    val entityId: Int,
    val trailId: String,
    val active: Boolean,
    val bone: String,
    val texture: String,
    val shape: String,
    val length: Float,
    val width: Float,
    val height: Float,
    val offsetForward: Float,
    val offsetRight: Float,
    val offsetUp: Float,
    val lifeTime: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<BladeTrailPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe", "blade_trail")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, BladeTrailPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                // take(n) trims the string to the cap that writeUtf enforces, so an overlong
                // string is truncated instead of failing the encode.
                buf.writeUtf(payload.trailId.take(128), 128)
                buf.writeBoolean(payload.active)
                buf.writeUtf(payload.bone.take(128), 128)
                buf.writeUtf(payload.texture.take(256), 256)
                buf.writeUtf(payload.shape.take(128), 128)
                buf.writeFloat(payload.length)
                buf.writeFloat(payload.width)
                buf.writeFloat(payload.height)
                buf.writeFloat(payload.offsetForward)
                buf.writeFloat(payload.offsetRight)
                buf.writeFloat(payload.offsetUp)
                // lifeTime is sent as given; the client clamps it to 1..60.
                buf.writeVarInt(payload.lifeTime)
            },
            { buf ->
                BladeTrailPayload(
                    entityId = buf.readVarInt(),
                    trailId = buf.readUtf(128),
                    active = buf.readBoolean(),
                    bone = buf.readUtf(128),
                    texture = buf.readUtf(256),
                    shape = buf.readUtf(128),
                    length = buf.readFloat(),
                    width = buf.readFloat(),
                    height = buf.readFloat(),
                    offsetForward = buf.readFloat(),
                    offsetRight = buf.readFloat(),
                    offsetUp = buf.readFloat(),
                    lifeTime = buf.readVarInt()
                )
            }
        )

        @JvmStatic
        fun handleInClient(payload: BladeTrailPayload, context: IPayloadContext) {
            // enqueueWork defers the start or stop to the client main thread, where the trail map
            // and level are accessed.
            context.enqueueWork {
                if (payload.active) {
                    DbeEffects.Client.TRAIL.startBladeTrail(payload)
                } else {
                    // Stopping uses only entity id and trail id; the other fields are ignored.
                    DbeEffects.Client.TRAIL.stopBladeTrail(payload.entityId, payload.trailId)
                }
            }.exceptionally { throwable ->
                DbeCore.LOGGER.warn("Failed to handle blade trail payload", throwable)
                // Returning null completes the future normally after the failure is logged.
                null
            }
        }
    }
}
