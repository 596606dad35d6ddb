package cn.velvatec.animation.root_motion.policy

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import java.util.Locale

/** Whether root motion is taken out of the animation, and whether it then moves the entity. */
enum class RootMotionMode {
    /** Root motion stays in the pose; nothing is extracted. */
    NONE,

    /** Root motion is extracted from the pose but not applied to the entity. */
    IGNORE,

    /** Root motion is extracted and applied. */
    EVERYTHING;

    /**
     * NONE is the only mode that leaves root motion in the pose; IGNORE still extracts it.
     */
    fun extractsRootMotion(): Boolean = this != NONE

    fun appliesRootMotion(): Boolean = this == EVERYTHING

    companion object {
        /** The mode named by [value] (any case), or [default] for null, blank or unknown text. */
        @JvmStatic
        fun parse(value: String?, default: RootMotionMode): RootMotionMode {
            val name = value?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return default
            return entries.firstOrNull { it.name == name } ?: default
        }

        /** Written as its ordinal in one byte. */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, RootMotionMode> = object : StreamCodec<ByteBuf, RootMotionMode> {
            // readByte is signed, so a byte above 127 reads as negative; any ordinal outside the
            // entries decodes as NONE instead of throwing.
            override fun decode(buffer: ByteBuf): RootMotionMode =
                entries.getOrElse(buffer.readByte().toInt()) { NONE }

            override fun encode(buffer: ByteBuf, value: RootMotionMode) {
                // The byte is the ordinal, so reordering the entries changes what already encoded
                // values mean.
                buffer.writeByte(value.ordinal)
            }
        }
    }
}
