package cn.velvatec.animation.playback.sync

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.codecs.RecordCodecBuilder
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import java.util.UUID

/**
 * Animation sync marker used for cross-entity animation synchronization.
 *
 * Serialized field names:
 * ```json
 * {
 *     "marker_name": "walk_loop",
 *     "time": 0.25,
 *     "track_index": 0,
 *     "guid": "uuid-string"
 * }
 * ```
 *
 * @param markerName Marker name, e.g. "walk_loop", "run", "jump_start"
 * @param time Marker time in the animation
 * @param trackIndex Marker track index
 * @param guid Unique identifier for the marker
 */
data class AnimationSyncMarker(
    val markerName: String,
    val time: Float,
    val trackIndex: Int,
    val guid: UUID
) : Comparable<AnimationSyncMarker> {

    /**
     * Sort by time, then by trackIndex
     */
    override fun compareTo(other: AnimationSyncMarker): Int {
        // Float.compareTo is a total order: NaN sorts after every number and -0.0 before 0.0, so
        // markers with NaN times end up last.
        val timeCompare = this.time.compareTo(other.time)
        // Equal times fall back to trackIndex; markerName and guid are ignored, so two distinct
        // markers can compare as 0 while equals() is false.
        return if (timeCompare != 0) timeCompare else this.trackIndex.compareTo(other.trackIndex)
    }

    override fun toString(): String {
        return "AnimationSyncMarker(name='$markerName', time=$time, trackIndex=$trackIndex, guid=$guid)"
    }

    companion object {
        /**
         * Parse string to UUID
         */
        private fun uuidFromString(raw: String): DataResult<UUID> {
            // UUID.fromString throws IllegalArgumentException on malformed input; turning it into
            // a DataResult error lets codec decoding report the failure instead of throwing.
            return try {
                DataResult.success(UUID.fromString(raw))
            } catch (e: IllegalArgumentException) {
                DataResult.error { "Invalid UUID: $raw" }
            }
        }

        /**
         * UUID Codec - UUID to/from string
         */
        @JvmStatic
        val UUID_CODEC: Codec<UUID> = Codec.STRING.comapFlatMap(
            { raw -> uuidFromString(raw) },
            { uuid -> uuid.toString() }
        )

        /**
         * UUID Stream Codec - UUID as UTF-8 string
         */
        @JvmStatic
        val UUID_STREAM_CODEC: StreamCodec<ByteBuf, UUID> = object : StreamCodec<ByteBuf, UUID> {
            // Unlike UUID_CODEC, a malformed UUID string here throws IllegalArgumentException from
            // decode rather than producing an error result.
            override fun decode(buffer: ByteBuf): UUID {
                val str = ByteBufCodecs.STRING_UTF8.decode(buffer) as String
                return UUID.fromString(str)
            }

            // Writes the 36-character text form, e.g. "123e4567-e89b-12d3-a456-426614174000", plus
            // a length prefix, not the 16 raw bytes.
            override fun encode(buffer: ByteBuf, value: UUID) {
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.toString())
            }
        }

        /**
         * The four fields are all required; a missing key or a bad guid string fails the whole
         * record decode.
         */
        @JvmStatic
        val CODEC: Codec<AnimationSyncMarker> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("marker_name").forGetter { m -> m.markerName },
                Codec.FLOAT.fieldOf("time").forGetter { m -> m.time },
                Codec.INT.fieldOf("track_index").forGetter { m -> m.trackIndex },
                UUID_CODEC.fieldOf("guid").forGetter { m -> m.guid }
            ).apply(instance) { name, time, track, guid ->
                AnimationSyncMarker(name, time, track, guid)
            }
        }

        /**
         * List Codec
         */
        @JvmStatic
        val LIST_CODEC: Codec<List<AnimationSyncMarker>> = CODEC.listOf()

        /**
         * Network Codec
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, AnimationSyncMarker> = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            { m: AnimationSyncMarker -> m.markerName },
            ByteBufCodecs.FLOAT,
            { m: AnimationSyncMarker -> m.time },
            ByteBufCodecs.INT,
            { m: AnimationSyncMarker -> m.trackIndex },
            UUID_STREAM_CODEC,
            { m: AnimationSyncMarker -> m.guid }
        ) { name, time, track, guid ->
            AnimationSyncMarker(name, time, track, guid)
        }

        /**
         * List Network Codec
         */
        @JvmStatic
        val LIST_STREAM_CODEC: StreamCodec<ByteBuf, List<AnimationSyncMarker>> =
            STREAM_CODEC.apply(ByteBufCodecs.list())
    }
}
