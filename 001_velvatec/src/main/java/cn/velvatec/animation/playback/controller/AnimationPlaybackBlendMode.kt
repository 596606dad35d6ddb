/*
 * Lists the two playback blend modes with a stream codec that writes each as its ordinal; an id
 * outside the known range decodes to the entry at index zero, OVERRIDE, rather than failing.
 */
package cn.velvatec.animation.playback.controller

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.util.ByIdMap

public enum class AnimationPlaybackBlendMode {
    OVERRIDE,
    ADDITIVE,
    ;

    public companion object {
        public val STREAM_CODEC: StreamCodec<ByteBuf, AnimationPlaybackBlendMode> =
            ByteBufCodecs.idMapper(
                ByIdMap.continuous(
                    { it.ordinal },
                    entries.toTypedArray(),
                    ByIdMap.OutOfBoundsStrategy.ZERO,
                ),
                { it.ordinal },
            )
    }
}
