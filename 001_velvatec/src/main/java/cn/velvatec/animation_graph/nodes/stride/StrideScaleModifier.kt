/*
 * Holds the clamp range and the rising and falling smoothing speeds that StrideScaleModifierState
 * applies to a stride scale, and reads them from JSON. Any missing key takes the same value as the
 * constructor default.
 */
package cn.velvatec.animation_graph.nodes.stride

import com.google.gson.JsonObject

data class StrideScaleModifier(
    val clampEnabled: Boolean = true,
    val clampMin: Float = 0.5f,
    val clampMax: Float = 1.5f,
    val interpEnabled: Boolean = false,
    val interpSpeedIncreasing: Float = 10f,
    val interpSpeedDecreasing: Float = 10f
) {
    companion object {
        val DEFAULT = StrideScaleModifier()

        fun fromJson(json: JsonObject?): StrideScaleModifier {
            // A null config returns the shared DEFAULT; this class holds only vals, so sharing it
            // carries no state.
            if (json == null) return DEFAULT
            // A shared "interpSpeed" fills either direction whose own key is absent. For example,
            // interpSpeed 4 with interpSpeedDecreasing 8 gives 4 when increasing and 8 when
            // decreasing. With neither key set, the speed falls back to 10.
            val sharedInterpSpeed = json
                .get("interpSpeed")
                ?.asFloat
            return StrideScaleModifier(
                clampEnabled = json
                    .get("clampEnabled")
                    ?.asBoolean
                    ?: true,
                clampMin = json
                    .get("clampMin")
                    ?.asFloat
                    ?: 0.5f,
                clampMax = json
                    .get("clampMax")
                    ?.asFloat
                    ?: 1.5f,
                interpEnabled = json
                    .get("interpEnabled")
                    ?.asBoolean
                    ?: false,
                interpSpeedIncreasing = json
                    .get("interpSpeedIncreasing")
                    ?.asFloat
                    ?: sharedInterpSpeed
                    ?: 10f,
                interpSpeedDecreasing = json
                    .get("interpSpeedDecreasing")
                    ?.asFloat
                    ?: sharedInterpSpeed
                    ?: 10f
            )
        }
    }
}
