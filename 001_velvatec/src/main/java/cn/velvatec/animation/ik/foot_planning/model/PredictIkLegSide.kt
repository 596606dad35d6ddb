package cn.velvatec.animation.ik.foot_planning.model

import java.util.Locale

enum class PredictIkLegSide {
    LEFT,
    RIGHT;

    /**
     * Surrounding whitespace is trimmed first, so " Right " also gives RIGHT.
     */
    companion object {
        /** "right" in any case gives [RIGHT]; anything else gives [LEFT]. */
        @JvmStatic
        fun fromString(value: String?): PredictIkLegSide =
            if (value?.trim()?.lowercase(Locale.ROOT) == "right") RIGHT else LEFT
    }
}
