/*
 * Resolves a loosely typed config value to a head-facing owner, or null when it names none. Maps
 * are searched for a nested value and resolved again, numbers are matched against RotationMode
 * ordinals, and anything else is trimmed, lower-cased and dash-normalised before alias matching.
 */
package cn.velvatec.animation.rotation

import java.util.Locale

internal enum class HeadFacingOwnerRequest(val id: String) {
    MOVEMENT("movement"),
    VIEW("view"),
    AIMING("aiming");

    companion object {
        fun from(raw: Any?): HeadFacingOwnerRequest? {
            if (raw is Map<*, *>) {
                // Keys are tried in this order, so "owner" wins over "mode"; a map holding none of
                // them resolves to null.
                val value = raw["owner"]
                    ?: raw["mode"]
                    ?: raw["facing_owner"]
                    ?: raw["facingOwner"]
                return from(value)
            }
            if (raw is Number) {
                // The match is by ordinal, so reordering RotationMode entries changes which
                // numbers land here.
                return when (raw.toInt()) {
                    RotationMode.VELOCITY_DIRECTION.ordinal -> MOVEMENT
                    RotationMode.VIEW_DIRECTION.ordinal -> VIEW
                    RotationMode.AIMING.ordinal -> AIMING
                    else -> null
                }
            }
            return when (raw?.toString()?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_')) {
                "movement", "movement_direction", "velocity", "velocity_direction", "move", "moving", "input", "input_direction", "locomotion" -> MOVEMENT
                "view", "view_direction", "camera", "camera_direction", "look", "looking", "mouse", "controller" -> VIEW
                "aiming", "aim", "lock", "locked", "lock_on", "lockon", "target" -> AIMING
                "", "none", "auto", "default", null -> null
                else -> null
            }
        }
    }
}
