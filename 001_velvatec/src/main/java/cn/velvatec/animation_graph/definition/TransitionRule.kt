package cn.velvatec.animation_graph.definition

/** The condition a state machine transition waits for. */
sealed class TransitionRule {
    /**
     * The parser also gives this for a missing rule, a JSON null or any string other than
     * "never"/"false".
     */
    data object Always : TransitionRule()

    data object Never : TransitionRule()

    /** Graph parameter [paramName] compared with [threshold] by [op] (<, <=, ==, !=, >=, >). */
    data class ParamComparison(val paramName: String, val op: String, val threshold: Float) : TransitionRule()

    /** The current state's clip has at most [triggerTime] seconds left (a negative time counts as 0). */
    data class TimeRemaining(val triggerTime: Float) : TransitionRule()

    /**
     * Children are kept as parsed, and the list may be empty.
     */
    data class And(val children: List<TransitionRule>) : TransitionRule()

    data class Or(val children: List<TransitionRule>) : TransitionRule()

    data class Not(val child: TransitionRule) : TransitionRule()
}
