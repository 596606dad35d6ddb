package cn.velvatec.animation_graph.data

import java.util.Locale

/** What a distance curve measures: distance travelled by the root, or angle turned. */
enum class DistanceCurveType {
    LINEAR_TRANSLATION,
    ANGULAR_ROTATION;

    companion object {
        /** "ANGULAR..."/"ROTATION" in any case give [ANGULAR_ROTATION]; anything else [LINEAR_TRANSLATION]. */
        fun fromString(value: String): DistanceCurveType {
            // Trimmed and uppercased with Locale.ROOT, so the default locale cannot change the
            // letters; " rotation " matches.
            val normalized = value.trim().uppercase(Locale.ROOT)
            return if (normalized.startsWith("ANGULAR") || normalized == "ROTATION") ANGULAR_ROTATION else LINEAR_TRANSLATION
        }
    }
}
