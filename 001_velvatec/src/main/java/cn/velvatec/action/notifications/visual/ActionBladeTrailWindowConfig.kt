/*
 * Builds a blade trail config from a window's JSON parameters in two stages. fromParameters
 * flattens the chosen object's primitive entries into a key map, and fromFields reads that map.
 * fromFields picks the shape first, because the shape decides which keys feed length, width and
 * height. Values that are absent, blank or not finite numbers fall back to defaults.
 */
package cn.velvatec.action.notifications.visual

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The fields of a blade trail window: a flat blade band (planeLength by planeBandWidth) or a box
 * (boxLength, boxWidth, boxHeight) following a bone, its texture, offsets from the bone and the
 * trail lifetime in ticks. Missing or unreadable fields take the window type's defaults.
 */
data class ActionBladeTrailWindowConfig(
    val shape: Shape = Shape.PLANE,
    val bone: String = "rightItem",
    val texture: String = "dbe:textures/test.png",
    val length: Float = 1.2F,
    val width: Float = 0.25F,
    val height: Float = 0.0F,
    val offsetForward: Float = 0.0F,
    val offsetRight: Float = 0.0F,
    val offsetUp: Float = 0.0F,
    val lifetime: Int = 15,
) {
    enum class Shape(val id: String) {
        PLANE("plane"),
        BOX("box");

        companion object {
            /**
             * Trims and lowercases the id before matching, so " Box " gives BOX; null or any
             * unknown id gives PLANE.
             */
            fun fromId(id: String?): Shape = entries.firstOrNull { it.id == id?.trim()?.lowercase() } ?: PLANE
        }
    }

    companion object {
        private const val TYPED_FIELDS = "typedFields"

        /** Reads the window's typedFields object when it has one, else the parameters themselves. */
        fun fromParameters(parameters: JsonObject?): ActionBladeTrailWindowConfig {
            val fields = parameters?.get(TYPED_FIELDS)?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: parameters
            val values = linkedMapOf<String, Any?>()
            // Only primitives are kept; nested objects, arrays and JSON null are skipped, so their
            // keys read as missing.
            fields?.entrySet()?.forEach { (key, value) ->
                if (value.isJsonPrimitive) {
                    val primitive = value.asJsonPrimitive
                    values[key] = when {
                        // Numbers become Double, so a lifetime of 15 arrives as 15.0 and
                        // fromFields truncates it back to an Int (2.7 would give 2).
                        primitive.isNumber -> primitive.asDouble
                        primitive.isBoolean -> primitive.asBoolean
                        else -> primitive.asString
                    }
                }
            }
            return fromFields(values)
        }

        fun fromFields(fields: Map<String, *>): ActionBladeTrailWindowConfig {
            val shape = Shape.fromId(fields["shape"]?.toString())
            // The default bone, texture and lifetime come from a fresh instance, while lengths use
            // literals per shape: a box with no boxLength gets 0.6 and a plane with no planeLength
            // gets 1.2.
            val defaults = ActionBladeTrailWindowConfig()
            return ActionBladeTrailWindowConfig(
                shape = shape,
                bone = fields["bone"]?.toString()?.trim()?.takeIf(String::isNotEmpty) ?: defaults.bone,
                texture = fields["texture"]?.toString()?.trim()?.takeIf(String::isNotEmpty) ?: defaults.texture,
                length = if (shape == Shape.BOX) number(fields["boxLength"], 0.6F) else number(fields["planeLength"], 1.2F),
                width = if (shape == Shape.BOX) number(fields["boxWidth"], 0.6F) else number(fields["planeBandWidth"], 0.25F),
                height = if (shape == Shape.BOX) number(fields["boxHeight"], 0.6F) else 0.0F,
                offsetForward = number(fields["offsetForward"], 0.0F),
                offsetRight = number(fields["offsetRight"], 0.0F),
                offsetUp = number(fields["offsetUp"], 0.0F),
                lifetime = number(fields["lifetime"], defaults.lifetime.toFloat()).toInt(),
            )
        }

        /**
         * Accepts numbers or numeric strings such as " 2.5 "; NaN, infinities and unparsable text
         * all yield the default.
         */
        private fun number(value: Any?, default: Float): Float = when (value) {
            is Number -> value.toFloat()
            is String -> value.trim().toFloatOrNull()
            else -> null
        }?.takeIf(Float::isFinite) ?: default
    }
}
