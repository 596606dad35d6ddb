package cn.velvatec.tools.util

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.phys.Vec3

/** Network codecs for value types the game has none for. */
object SerializeHelper {
    /** A vector as three doubles, x then y then z. */
    @JvmField
    val VEC3_STREAM_CODEC: StreamCodec<ByteBuf, Vec3> = StreamCodec.of(
        { buf, value ->
            buf.writeDouble(value.x)
            // The reader takes x, y, z in this same order; both sides must change together.
            buf.writeDouble(value.y)
            buf.writeDouble(value.z)
        },
        { buf -> Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) },
    )
}
