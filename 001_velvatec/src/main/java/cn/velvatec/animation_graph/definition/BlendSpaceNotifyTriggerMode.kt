package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

/** Which samples of a blend space fire their animation notifies. */
enum class BlendSpaceNotifyTriggerMode : StringRepresentable {
    /** Only the sample with the highest weight. */
    HIGHEST_WEIGHTED_ANIMATION,

    /** Every sample whose weight reaches the blend space's trigger threshold. */
    ALL_ABOVE_THRESHOLD;

    /**
     * Serialized as the lowercase constant name, e.g. "all_above_threshold".
     */
    override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

    companion object {
        // Decoding is exact and case-sensitive; fromString below also trims and ignores case.
        val CODEC: Codec<BlendSpaceNotifyTriggerMode> = StringRepresentable.fromEnum { entries.toTypedArray() }

        /** The mode named [value] in any case, or null. */
        fun fromString(value: String): BlendSpaceNotifyTriggerMode? =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    }
}
