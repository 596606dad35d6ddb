/*
 * Defines the three loop modes an animation can use, with a data Codec and a network StreamCodec
 * to carry them. The data codec accepts a boolean or a mode name, while the stream codec sends the
 * constant's ordinal.
 */
package cn.velvatec.animation.asset

import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import java.util.Locale

enum class AnimationLoop {
    ONCE,
    HOLD_ON_LAST_FRAME,
    TRUE;

    companion object {

        // Accepts either a boolean (true read as TRUE, false as ONCE) or the lowercase mode name; TRUE is written back as `true`.
        @JvmStatic
        val CODEC: Codec<AnimationLoop> = Codec.either(
            Codec.BOOL,
            Codec.STRING.xmap(
                { s: String -> AnimationLoop.valueOf(s.uppercase(Locale.ROOT)) },
                { loop -> loop.name.lowercase(Locale.ROOT) }
            )
        ).xmap(
            { either -> either.map({ if (it) AnimationLoop.TRUE else AnimationLoop.ONCE }, { it }) },
            { if (it == TRUE) Either.left(true) else Either.right(it) }
        )

        /**
         * The mode travels as its ordinal through writeEnum and readEnum, so both sides need the
         * same constant order; reordering ONCE, HOLD_ON_LAST_FRAME and TRUE changes what a given
         * wire value means.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, AnimationLoop> = object : StreamCodec<FriendlyByteBuf, AnimationLoop> {
            override fun decode(buffer: FriendlyByteBuf): AnimationLoop {
                return buffer.readEnum(AnimationLoop::class.java)
            }

            override fun encode(buffer: FriendlyByteBuf, value: AnimationLoop) {
                buffer.writeEnum(value)
            }
        }
    }
}
