/*
 * Names whether a node is evaluated in the previous or the next state, and parses that choice from
 * text.
 */
package cn.velvatec.animation_graph.definition

enum class EvaluatorMode {
    /** 节点在 previous_state 中评估。 */
    PREVIOUS_STATE,
    /** 节点在 next_state 中评估。 */
    NEXT_STATE;

    companion object {
        /**
         * Input is lowercased first, so "Next" maps to NEXT_STATE; any other word throws
         * IllegalArgumentException.
         */
        fun fromString(str: String): EvaluatorMode = when (str.lowercase()) {
            "previous", "source", "previous_state" -> PREVIOUS_STATE
            "destination", "next_state", "next" -> NEXT_STATE
            else -> throw IllegalArgumentException("Unknown EvaluatorMode '$str', expected 'previous_state' or 'next_state'")
        }
    }
}
