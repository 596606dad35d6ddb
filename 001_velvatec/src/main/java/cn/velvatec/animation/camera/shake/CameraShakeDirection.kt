package cn.velvatec.animation.camera.shake

import java.util.Locale

/** Which camera angles a shake moves, as a bit mask: 1 yaw, 2 pitch, 4 roll. */
enum class CameraShakeDirection(val mask: Int) {
    /**
     * ALL is YAW, PITCH and ROLL together: 1 + 2 + 4 = 7.
     */
    ALL(7),
    HORIZONTAL(1),
    VERTICAL(2),
    ROLL_ONLY(4);

    companion object {
        /**
         * These bits are tested against a shake's mask, so any sum of them is a valid mask.
         */
        const val YAW = 1
        const val PITCH = 2
        const val ROLL = 4

        /** The direction named [name] (any case; "roll" for [ROLL_ONLY]), or [ALL] for anything else. */
        @JvmStatic
        fun fromName(name: String?): CameraShakeDirection =
            when (name?.trim()?.lowercase(Locale.ROOT)) {
                "horizontal", "yaw" -> HORIZONTAL
                "vertical", "pitch" -> VERTICAL
                "roll" -> ROLL_ONLY
                else -> ALL
            }
    }
}
