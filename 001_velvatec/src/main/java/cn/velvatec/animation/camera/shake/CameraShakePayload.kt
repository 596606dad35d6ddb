/*
 * Carries a camera shake order from server to client: the stream codec writes and reads the six
 * fields in declaration order, and the client handler passes the decoded payload to the shared
 * shake runtime on the client thread.
 */
package cn.velvatec.animation.camera.shake

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: start a camera shake under [runtimeId] (replacing one with the same id), or
 * stop it when [stop] is set.
 */
data class CameraShakePayload(
    val runtimeId: String,
    val stop: Boolean,
    val durationTicks: Int,
    val strength: Float,
    val frequency: Float,
    val directionMask: Int,
) : CustomPacketPayload {

    /**
     * Every instance reports the same TYPE, keyed by the dbe:camera_shake id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<CameraShakePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "camera_shake"))

        /**
         * Field order here is the wire order, so reordering a field changes the packet layout.
         * Duration and direction mask travel as variable-length ints, strength and frequency as
         * floats.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, CameraShakePayload> =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CameraShakePayload::runtimeId,
                ByteBufCodecs.BOOL, CameraShakePayload::stop,
                ByteBufCodecs.VAR_INT, CameraShakePayload::durationTicks,
                ByteBufCodecs.FLOAT, CameraShakePayload::strength,
                ByteBufCodecs.FLOAT, CameraShakePayload::frequency,
                ByteBufCodecs.VAR_INT, CameraShakePayload::directionMask,
                ::CameraShakePayload,
            )

        @JvmStatic
        fun handleInClient(payload: CameraShakePayload, context: IPayloadContext) {
            // enqueueWork moves the accept call onto the client thread, where the client tick
            // listener also ticks the shake runtime.
            context.enqueueWork({ CameraShakeRuntime.CAMERA_SHAKE.accept(payload) })
        }
    }
}
