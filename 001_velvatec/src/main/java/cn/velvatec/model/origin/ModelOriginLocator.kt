/*
 * Holds an attachment point as an offset plus a rotation, with codecs that read and write it alone
 * or in string-keyed maps, both as structured data and over network buffers. The bone field is set
 * by no codec and must be assigned before it is read.
 */
package cn.velvatec.model.origin

import cn.velvatec.tools.util.SerializeHelper
import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.phys.Vec3
import java.util.LinkedHashMap

data class ModelOriginLocator(
    val offset: Vec3,
    val rotation: Vec3
) {

    /**
     * Reading this before it is assigned throws; since it is not a constructor parameter, equals
     * and hashCode ignore it.
     */
    lateinit var bone: ModelOriginBone

    companion object {
        // A bare vector is shorthand for an offset with zero rotation, and is written that way when rotation is zero
        @JvmStatic
        val CODEC: Codec<ModelOriginLocator> = Codec.either(
            Vec3.CODEC,
            RecordCodecBuilder.create { instance ->
                instance.group(
                    Vec3.CODEC.fieldOf("offset").forGetter(ModelOriginLocator::offset),
                    Vec3.CODEC.fieldOf("rotation").forGetter(ModelOriginLocator::rotation),
                ).apply(instance, ::ModelOriginLocator)
            }
        ).xmap(
            {
                it.map(
                    { ModelOriginLocator(it, Vec3.ZERO) },
                    { it }
                )
            },
            {
                // Offset (1,2,3) with zero rotation is written as just that vector; any other
                // rotation writes both fields.
                if (it.rotation == Vec3.ZERO) Either.left(it.offset) else Either.right(it)
            }
        )

        /**
         * The decoded map is copied into a LinkedHashMap, and encoding passes it through
         * unchanged.
         */
        @JvmStatic
        val MAP_CODEC: Codec<LinkedHashMap<String, ModelOriginLocator>> = Codec.unboundedMap(
            Codec.STRING,
            CODEC
        ).xmap(
            { LinkedHashMap(it) },
            { it }
        )

        /**
         * The network form always writes offset then rotation, with no bare-vector shorthand.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, ModelOriginLocator> =
            StreamCodec.composite(
                SerializeHelper.VEC3_STREAM_CODEC,
                ModelOriginLocator::offset,
                SerializeHelper.VEC3_STREAM_CODEC,
                ModelOriginLocator::rotation,
                ::ModelOriginLocator
            )

        /**
         * The factory receives the entry count and builds a LinkedHashMap of that capacity.
         */
        @JvmStatic
        val MAP_STREAM_CODEC: StreamCodec<FriendlyByteBuf, LinkedHashMap<String, ModelOriginLocator>> =
            ByteBufCodecs.map(
                { LinkedHashMap(it) },
                ByteBufCodecs.STRING_UTF8,
                STREAM_CODEC
            )
    }
}
