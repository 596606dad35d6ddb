package cn.velvatec.effect.particle.network

import net.minecraft.network.FriendlyByteBuf
import org.joml.Quaternionf

/** Field codecs the particle payloads share. */
object ParticlePayloadCodecs {
    /** Writes x, y, z, w as four floats. */
    @JvmStatic
    fun writeQuaternion(buffer: FriendlyByteBuf, rotation: Quaternionf) {
        buffer.writeFloat(rotation.x)
        buffer.writeFloat(rotation.y)
        buffer.writeFloat(rotation.z)
        buffer.writeFloat(rotation.w)
    }

    @JvmStatic
    fun readQuaternion(buffer: FriendlyByteBuf): Quaternionf =
        Quaternionf(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat())
}
