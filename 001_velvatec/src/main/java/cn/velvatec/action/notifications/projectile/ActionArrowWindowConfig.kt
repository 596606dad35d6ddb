/*
 * Holds the settings of an arrow volley and builds them from a window's JSON parameters.
 * fromParameters reads each field through a helper that accepts only one JSON kind, so a field
 * that is missing or of the wrong kind takes its value from a default-built instance, one field at
 * a time. ActionArrowAimResolver uses the offset, aiming, height ratio and lead fields to work out
 * where the volley starts and where it points.
 */
package cn.velvatec.action.notifications.projectile

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The fields of an arrow spawn window (names as the window type declares them, read from the
 * window's typedFields object when it has one, else from the parameters themselves); a missing or
 * unreadable field takes the declared default.
 */
data class ActionArrowWindowConfig(
    val arrowCount: Int = 1,
    val horizontalAngleStep: Float = 0.0F,
    val verticalAngleStep: Float = 0.0F,
    val speed: Float = 3.0F,
    val inaccuracy: Float = 0.0F,
    val damage: Double = 2.0,
    val forwardOffset: Double = 0.5,
    val verticalOffset: Double = -0.15,
    val sourceBone: String = "rightItem",
    val aimAtTarget: Boolean = true,
    val targetHeightRatio: Double = 0.65,
    val leadSeconds: Double = 0.1,
) {
    /**
     * The key and the readers are private, so fromParameters is the only way from JSON to a
     * config.
     */
    companion object {
        private const val TYPED_FIELDS = "typedFields"

        /** Null when the parameters are not an object that can be read. */
        fun fromParameters(parameters: JsonObject?): ActionArrowWindowConfig? {
            if (parameters == null) return null
            // A typedFields entry that is not an object is ignored, and the fields are then read
            // from the parameters object itself.
            val fields = parameters.get(TYPED_FIELDS)?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: parameters
            val defaults = ActionArrowWindowConfig()
            // Any exception while the fields are read or converted turns the whole result into
            // null rather than a config with only some fields set.
            return runCatching {
                ActionArrowWindowConfig(
                    arrowCount = fields.number("arrow_count")?.toInt() ?: defaults.arrowCount,
                    horizontalAngleStep = fields.number("horizontal_angle_step")?.toFloat() ?: defaults.horizontalAngleStep,
                    verticalAngleStep = fields.number("vertical_angle_step")?.toFloat() ?: defaults.verticalAngleStep,
                    speed = fields.number("speed")?.toFloat() ?: defaults.speed,
                    inaccuracy = fields.number("inaccuracy")?.toFloat() ?: defaults.inaccuracy,
                    damage = fields.number("damage")?.toDouble() ?: defaults.damage,
                    forwardOffset = fields.number("forward_offset")?.toDouble() ?: defaults.forwardOffset,
                    verticalOffset = fields.number("vertical_offset")?.toDouble() ?: defaults.verticalOffset,
                    sourceBone = fields.text("source_bone") ?: defaults.sourceBone,
                    aimAtTarget = fields.flag("aim_at_target") ?: defaults.aimAtTarget,
                    targetHeightRatio = fields.number("target_height_ratio")?.toDouble() ?: defaults.targetHeightRatio,
                    leadSeconds = fields.number("lead_seconds")?.toDouble() ?: defaults.leadSeconds,
                )
            }.getOrNull()
        }

        /**
         * Only JSON numbers count: the string "3" for speed is not a number, so speed stays at its
         * default of 3.0.
         */
        private fun JsonObject.number(key: String): Number? =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber

        /**
         * The value is trimmed but not checked for blank, so "  " gives sourceBone "" rather than
         * the default "rightItem".
         */
        private fun JsonObject.text(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()

        /**
         * Only a JSON boolean counts; the string "false" leaves aimAtTarget at its default of
         * true.
         */
        private fun JsonObject.flag(key: String): Boolean? =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
    }
}
